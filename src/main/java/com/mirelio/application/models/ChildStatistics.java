/*
 * Holds one child's question and reading counters for a period, under an id built from the child
 * id and a second label. increaseAnswer and increaseReadTime accumulate during use, while the
 * setters and the no-argument constructor serve JSON mapping and bulk updates. getTotalQuestions
 * and getTotalCorrectQuestions sum the four question categories.
 */
package com.mirelio.application.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.mirelio.application.utils.MIUtils;

import java.util.Date;

import jp.co.prirevia.manabook.api.models.ManabookModel;

/**
 * Statistics model for a child
 */
public class ChildStatistics extends ManabookModel {

	@JsonProperty(required = true, value="id")
	private String id;

	/**
	 * Defaults to the moment of construction; the three-argument constructor overwrites it with
	 * the given date, which may be null.
	 */
	@JsonProperty(required = true, value="date")
	private Date date = new Date();

	@JsonProperty(required = true, value="total_math_questions")
	private int totalMathQuestions = 0;

	@JsonProperty(required = true, value="correct_math_questions")
	private int correctMathQuestions = 0;

	@JsonProperty(required = true, value="total_musical_questions")
	private int totalMusicalQuestions = 0;

	@JsonProperty(required = true, value="correct_musical_questions")
	private int correctMusicalQuestions = 0;

	@JsonProperty(required = true, value="total_ling_questions")
	private int totalLingQuestions = 0;

	@JsonProperty(required = true, value="correct_ling_questions")
	private int correctLingQuestions = 0;

	@JsonProperty(required = true, value="total_viso_questions")
	private int totalVisoQuestions = 0;

	@JsonProperty(required = true, value="correct_viso_questions")
	private int correctVisoQuestions = 0;

	@JsonProperty(required = true, value="read_time")
	private long readTimeMillis = 0;

	@JsonProperty(required = true, value="countOpenBooks")
	private int countOpenBooks = 0;

	@JsonProperty(required = true, value="countCompletedBooks")
	private int countCompletedBooks = 0;

	/**
	 * These two counters change only through their setters; increaseAnswer does not touch them.
	 */
	@JsonProperty(required = true, value="totalSkippedQuestionsThisWeek")
	private int totalSkippedQuestionsThisWeek = 0;

	@JsonProperty(required = true, value="totalIncorrectQuestionsThisWeek")
	private int totalIncorrectQuestionsThisWeek = 0;

	public ChildStatistics() {}

	/**
	 * The id joins childId, a hyphen and the second argument as strings, so c1 and 23 give c1-23;
	 * a null part becomes the text null.
	 */
	public ChildStatistics(String childId, String calendarWeekOfWeekstartDay, Date weekstartDay) {
		this.id = childId + "-" + calendarWeekOfWeekstartDay;
		this.date = weekstartDay;
	}

	@Override
	public String getId() {
		return id;
	}

	public Date getDate() {
		return date;
	}

	public int getTotalMathQuestions() {
		return totalMathQuestions;
	}

	public int getTotalMusicalQuestions() {
		return totalMusicalQuestions;
	}

	public int getTotalLingQuestions() {
		return totalLingQuestions;
	}

	public int getTotalVisoQuestions() {
		return totalVisoQuestions;
	}

	public int getCorrectMathQuestions() {
		return correctMathQuestions;
	}

	public int getCorrectMusicalQuestions() {
		return correctMusicalQuestions;
	}

	public int getCorrectLingQuestions() {
		return correctLingQuestions;
	}

	public int getCorrectVisoQuestions() {
		return correctVisoQuestions;
	}

	/**
	 * Sums the four categories: 3 math, 2 linguistic, 0 musical and 1 visual question give 6.
	 * Skipped and incorrect counts are kept apart and are not included.
	 */
	public int getTotalQuestions() {
		return totalLingQuestions + totalMathQuestions + totalMusicalQuestions + totalVisoQuestions;
	}

	public int getTotalCorrectQuestions() {
		return correctLingQuestions + correctMathQuestions + correctMusicalQuestions + correctVisoQuestions;
	}

	public long getReadTimeMillis() {
		return readTimeMillis;
	}

	public int getCountOpenBooks () { return countOpenBooks;}

	public int getcountCompletedBooks () { return  countCompletedBooks;}

	public int getTotalSkippedQuestions () { return totalSkippedQuestionsThisWeek; }

	public int getTotalIncorrectQuestions () { return totalIncorrectQuestionsThisWeek; }

	public void setDate(Date date) {
		this.date = date;
	}

	public void setCorrectMathQuestions(int correctMathQuestions) {
		this.correctMathQuestions = correctMathQuestions;
	}

	public void setCorrectMusicalQuestions(int correctMusicalQuestions) {
		this.correctMusicalQuestions = correctMusicalQuestions;
	}

	public void setCorrectLingQuestions(int correctLingQuestions) {
		this.correctLingQuestions = correctLingQuestions;
	}

	public void setCorrectVisoQuestions(int correctVisoQuestions) {
		this.correctVisoQuestions = correctVisoQuestions;
	}

	public void setTotalMathQuestions(int totalMathQuestions) {
		this.totalMathQuestions = totalMathQuestions;
	}

	public void setTotalMusicalQuestions(int totalMusicalQuestions) {
		this.totalMusicalQuestions = totalMusicalQuestions;
	}

	public void setTotalLingQuestions(int totalLingQuestions) {
		this.totalLingQuestions = totalLingQuestions;
	}

	public void setTotalVisoQuestions(int totalVisoQuestions) {
		this.totalVisoQuestions = totalVisoQuestions;
	}

	public void setReadTimeMillis(long readTimeMillis) {
		this.readTimeMillis = readTimeMillis;
	}

	public void setCountOpenBooks (int countOpenBooks) { this.countOpenBooks = countOpenBooks; }

	public void setcountCompletedBooks (int countCompletedBooks) {this.countCompletedBooks = countCompletedBooks; }

	public void setTotalSkippedQuestions (int totalSkippedQuestionsThisWeek) {
		this.totalSkippedQuestionsThisWeek = totalSkippedQuestionsThisWeek; }

	public void setTotalIncorrectQuestions (int totalIncorrectQuestionsThisWeek) {
		this.totalIncorrectQuestionsThisWeek = totalIncorrectQuestionsThisWeek; }

	/**
	 * Each answer raises the total of its category, and raises the correct count only when
	 * isCorrect is true, so through this path correct never exceeds total. Any other MIType leaves
	 * every counter unchanged. Two math answers with one correct give total 2 and correct 1.
	 */
	public void increaseAnswer(MIUtils.MIType miType, boolean isCorrect) {
		switch(miType) {
		case MI_MATH:
			totalMathQuestions++;
			if(isCorrect)
				correctMathQuestions++;
			break;
		case MI_LINGUISTIC:
			totalLingQuestions++;
			if(isCorrect)
				correctLingQuestions++;
			break;
		case MI_VISUAL:
			totalVisoQuestions++;
			if(isCorrect)
				correctVisoQuestions++;
			break;
		case MI_MUSICAL:
			totalMusicalQuestions++;
			if(isCorrect)
				correctMusicalQuestions++;
			break;
		default:
			break;
		}
	}

	/**
	 * Adds to the running total instead of replacing it; setReadTimeMillis overwrites it.
	 */
	public void increaseReadTime(long millis) {
		readTimeMillis += millis;
	}
}
