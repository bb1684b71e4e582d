package com.ralnevel.android.eventedge.gamification.quiz;

// A quiz answer option is a survey answer option (same columns, same use)
public class AnswersVO extends com.ralnevel.android.eventedge.survey.AnswersVO {
}
