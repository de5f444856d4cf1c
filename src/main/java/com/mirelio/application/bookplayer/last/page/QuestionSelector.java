/*
 * Builds an order for a book's questions that interleaves four question categories, then hands
 * them out from the end of the list one at a time. The constructor removes duplicates, sorts
 * questions into the category lists, and createRounds repeatedly picks a random question from each
 * category in shuffled order. A caller reads the current question with getQuestion, drops it with
 * removeQuestion, and can post what is left through the EventBus so the last page can offer those
 * questions later.
 */
package com.mirelio.application.bookplayer.last.page;

import com.mirelio.application.events.EventBus;
import com.mirelio.application.events.SaveQuestionsForLaterEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import jp.co.prirevia.manabook.api.models.Question;

public class QuestionSelector {
	
	private List<Question> questions;
	/**
	 * Holds references to the four category lists, appended in shuffled batches of four; the same
	 * list objects appear in every batch, so removing a question from one entry affects all of
	 * them.
	 */
	private ArrayList<List<Question>> randomIndexes = new ArrayList<List<Question>>();
	private List<Question> mathematicalQuestions = new ArrayList<Question>();
	private List<Question> linguisticQuestions = new ArrayList<Question>();
	private List<Question> visuospatialQuestions = new ArrayList<Question>();
	private List<Question> musicalQuestions = new ArrayList<Question>();
	private List<Question> randomQuestions = new ArrayList<Question>();
	private EventBus eventBus;
	private Random random = new Random();
	/**
	 * Position of the current question, which is always the last element of randomQuestions.
	 */
	private int questionArrayIndex;
	
	
	public QuestionSelector(List<Question> questions, boolean wasQuestionSaved){
		// Duplicates are removed through a HashSet, which also discards the original order; the
		// caller's list is changed in place.
		Set<Question> set = new HashSet<Question>();
		set.addAll(questions);
		questions.clear();
		questions.addAll(set);
		this.questions = questions;
		eventBus = EventBus.getInstance();
		eventBus.register(this);
		if(!wasQuestionSaved){
			createMiQuestionsArray();
			initiateIndexes();
			createRounds();
		}else{
			// Saved questions are already ordered, so they are used without building rounds.
			this.randomQuestions = questions;
		}
		questionArrayIndex = randomQuestions.size()-1;
	}
	
	private void createMiQuestionsArray(){
		for(Question question: questions){
			// A question with several categories is added to each matching list.
			if(question.getCategories().contains(QuestionSelectorDialogFragment.TYPES_OF_QUESTIONS.get(QuestionSelectorDialogFragment.MATH_MI))){
				mathematicalQuestions.add(question);
			}
			if(question.getCategories().contains(QuestionSelectorDialogFragment.TYPES_OF_QUESTIONS.get(QuestionSelectorDialogFragment.LINGUISTIC_MI))){
				linguisticQuestions.add(question);
			}
			if(question.getCategories().contains(QuestionSelectorDialogFragment.TYPES_OF_QUESTIONS.get(QuestionSelectorDialogFragment.VISUOSPATIAL_MI))){
				visuospatialQuestions.add(question);
			}
			if(question.getCategories().contains(QuestionSelectorDialogFragment.TYPES_OF_QUESTIONS.get(QuestionSelectorDialogFragment.MUSICAL_MI))){
				musicalQuestions.add(question);
			}
		}
	}

	private void createRounds(){
		// The loop bound grows, since each successful pick appends a new shuffled batch of four;
		// it stops once it has walked through entries whose lists are all empty. Example: with one
		// math question only, the first batch yields it, a second batch is added, and all four of
		// those are empty, so the loop ends after eight entries with one question.
		for(int i=0; i<randomIndexes.size(); i++){
			List<Question> miQuestion = randomIndexes.get(i);
			if(miQuestion.size() > 0){
				int index = random.nextInt(miQuestion.size());
				randomQuestions.add(miQuestion.get(index));
				miQuestion.remove(index);
				initiateIndexes();
			}
		}
		// Reversed so the question picked first sits at the end, where getQuestion reads and
		// removeQuestion deletes.
		Collections.reverse(randomQuestions);
	}
	
	public Question getQuestion(){
		// Returns the current question without removing it; null when none are left.
		if(randomQuestions.size() > 0) {
			questionArrayIndex = randomQuestions.size()-1;
			return randomQuestions.get(questionArrayIndex);
		} else {
			return null;
		}
	}
	
	private List<List<Question>> initiateIndexes(){
		randomIndexes.add(mathematicalQuestions);
		randomIndexes.add(linguisticQuestions);
		randomIndexes.add(visuospatialQuestions);
		randomIndexes.add(musicalQuestions);
		// Only the newest four entries are shuffled, so earlier batches keep the order they were
		// visited in.
		Collections.shuffle(randomIndexes.subList(randomIndexes.size() - 4, randomIndexes.size()));
		return randomIndexes;
	}
	
	public void saveQuestionsForLater(){
		eventBus.post(new SaveQuestionsForLaterEvent(randomQuestions));
	}
	
	public void removeQuestion(){
		// Any exception, such as an out-of-range index once the list is empty, is ignored and
		// leaves the index unchanged.
		try {
			randomQuestions.remove(questionArrayIndex);
			questionArrayIndex--;
		} catch (Exception e) {
		}
	}
	
	public int getRandomQuestionsSize(){
		return randomQuestions.size();
	}
	
	/**
	 * The index is a key into QuestionSelectorDialogFragment.TYPES_OF_QUESTIONS; the check covers
	 * only questions not yet removed.
	 */
	public boolean areThereMoreMiIntelligenceQuestions(int index){
		for(Question question: randomQuestions){
			if(question.getCategories().contains(QuestionSelectorDialogFragment.TYPES_OF_QUESTIONS.get(index))){
				return true;
			}
		}
		return false;
	}
}
