/*
 * Keeps one child's progress as a JSON-mapped model: reading history, xp and level, unlockable
 * rewards grouped by integer type, a capped list of daily stats and per-question hide counters.
 * Both constructors seed every collection and take the unlockables map from ChildResourceData, so
 * the reward getters work right away; the User constructor then picks a starting avatar and
 * background from those lists. increaseUnlockable is the path that advances rewards: it bumps xp
 * and level for the level type and feeds the same quantity into each ChildResource of the given
 * type, which unlocks itself once its criteria is reached.
 */
package com.mirelio.application.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.mirelio.application.utils.ChildResourceData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.prirevia.manabook.api.models.ManabookModel;
import jp.co.prirevia.manabook.api.models.User;

public class ChildProfile extends ManabookModel {

	/**
	 * Activities corresponding to the child
	 */
	@JsonProperty(required = true, value = "activities_list")
	private List<BookActivity> activities;
	
	/**
	 * The ids of the child's activities
	 */
	@JsonProperty(required = true, value = "activities_ids")
	private List<String> activities_ids;

	/**
	 * The unique identifier for child entity
	 */
	@JsonProperty("child_id")
	private String childId;

	@JsonProperty("child_name")
	private String childName;

	/**
	 * The child level
	 */
	@JsonProperty(required = true, value = "level")
	private int level = 1;

	/**
	 * The current xp of the child
	 */
	@JsonProperty(required = true, value = "current_xp")
	private int current_xp = 0;

	@JsonProperty(required = true, value = "read_books_ids")
	private List<String> readBooksIds = new ArrayList<String>();

	/**
	 * Icons for the child (medals, avatars, backgrounds)
	 */
	@JsonProperty("unlockable")
	private Map<Integer, List<ChildResource> > unlockables;

	/**
	 * The selected avatar (resource id)
	 */
	@JsonProperty("current_avatar_id")
	private String currentAvatarId;

	/**
	 * The selected background
	 */
	@JsonProperty("current_background_id")
	private String currentBackgroundId;

	/**
	 * Statistics parameters
	 */
	@JsonProperty(required = true, value = "stat_ids")
	private List<ChildStats> childStatsList;

	@JsonProperty(required = true, value = "questions_to_hide")
	private Map<String, QuestionToHide> questionsToHide;

	@JsonProperty(required = true, value = "statistics_ids")
	private List<String> childStatisticsIds;

	public ChildProfile() {
		unlockables = ChildResourceData.getInstance().unlockables;
		childStatsList = new ArrayList<ChildStats>();
		activities=new ArrayList<>();
		activities_ids = new ArrayList<>();
		questionsToHide = new HashMap<String, QuestionToHide>();
		childStatisticsIds = new ArrayList<String>();
	}

	/**
	 * Fills the same defaults as the no-argument constructor before reading the User, because the
	 * avatar and background picks below call getAvatars and getBackgrounds, which iterate
	 * unlockables. At least two avatars and two backgrounds must exist, or get(1) throws
	 * IndexOutOfBoundsException.
	 */
	public ChildProfile(User user) {
		unlockables = ChildResourceData.getInstance().unlockables;
		childStatsList = new ArrayList<ChildStats>();
		activities=new ArrayList<>();
		activities_ids = new ArrayList<>();
		questionsToHide = new HashMap<String, QuestionToHide>();
		childStatisticsIds = new ArrayList<String>();

		childId = user.getId();
		childName = user.getFullName();

		// Male users get the second avatar and the first background, others the first avatar and
		// the second background; the index follows the order in which the getters walk the
		// unlockables map.
		if (user.getGender().equals(User.Gender.MALE)) {
			currentAvatarId = getAvatars().get(1).getEnableResId();
		} else {
			currentAvatarId = getAvatars().get(0).getEnableResId();
		}

		if (user.getGender().equals(User.Gender.MALE)) {
			currentBackgroundId = getBackgrounds().get(0).getEnableResId();
		} else {
			currentBackgroundId = getBackgrounds().get(1).getEnableResId();
		}
	}

	@Override
	public String getId() {
		return childId;
	}


	public void setId(String id) {
		this.childId = id;
	}

	public String getName() {
		return childName;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public List<String> getReadBooksIds() {
		return readBooksIds;
	}

	/**
	 * Keeps readBooksIds most-recent-first without duplicates: an existing id is removed and then
	 * reinserted at index 0, so [b, a] becomes [a, b] after addBookRead(a).
	 */
	public void addBookRead(String bookId) {
		if(bookId == null)
			throw new NullPointerException();

		if(readBooksIds.contains(bookId))
			readBooksIds.remove(bookId);

		readBooksIds.add(0, bookId);
	}

	public List<ChildResource> getMedals() {
		List<ChildResource> medalList = new ArrayList<ChildResource>();
		Collection<List<ChildResource>> resCollection = unlockables.values();
		// Enabled badges are inserted at the running index i and disabled ones are appended, so
		// each group keeps its encounter order; badges met as e1, d1, e2 come out as [e1, e2, d1].
		int i = 0;
		for (List<ChildResource> resList : resCollection) {
			for (ChildResource resource : resList) {
				if (resource.getResourceType().compareTo(ChildResource.ResourceType.BADGE) == 0) {
					// first are all those enabled
					if (resource.isEnabled()){
						medalList.add(i, resource);
						i++;
					}
					else
						// then i add those disabled at the end
						medalList.add(resource);
				}
			}
		}
		return medalList;
	}

	/**
	 * Collects every AVATAR resource across all unlockable groups in map iteration order; the list
	 * is rebuilt on each call, but its elements are the stored resource objects themselves.
	 */
	public List<ChildResource> getAvatars() {
		List<ChildResource> avatarList = new ArrayList<ChildResource>();
		Collection<List<ChildResource>> resCollection = unlockables.values();
		for (List<ChildResource> resList : resCollection) {
			for (ChildResource resource : resList) {
				if (resource.getResourceType().compareTo(ChildResource.ResourceType.AVATAR) == 0)
					avatarList.add(resource);
			}
		}

		return avatarList;
	}

	public List<ChildResource> getBackgrounds() {
		List<ChildResource> backgroundList = new ArrayList<ChildResource>();
		Collection<List<ChildResource>> resCollection = unlockables.values();
		for (List<ChildResource> resList : resCollection) {
			for (ChildResource resource : resList) {
				if (resource.getResourceType().compareTo(ChildResource.ResourceType.BACKGROUND) == 0)
					backgroundList.add(resource);
			}
		}
		return backgroundList;
	}

	public String getCurrentAvatarId() {
		return currentAvatarId;
	}

	public void setName(String name) {
		this.childName = name;
	}

	public void setCurrentAvatarId(String avatarId) {
		this.currentAvatarId = avatarId;
	}

	public String getCurrentBackgroundId() {
		return currentBackgroundId;
	}

	public void setCurrentBackgroundId(String backgroundId) {
		this.currentBackgroundId = backgroundId;
	}

	/**
	 * Increase the unlockable counter and check if something has been won
	 */
	public void increaseUnlockable(Integer unlockableType, int incrQuantity) {
		// An unknown type returns before xp or level change, so xp only grows when the level type
		// has an entry in unlockables.
		List<ChildResource> resList = unlockables.get(unlockableType);
		if (resList == null)
			return;

		// unlockable type 0 also increments the xp and updates the level
		if(unlockableType == ChildResourceData.LEVEL) {
			// Xp advances one point at a time, and level changes only when current_xp lands
			// exactly on a key of exp_level; with xp 9, incrQuantity 2 and a mapping from 10 to 2,
			// level becomes 2 at xp 10 and stays 2 at xp 11.
			for(int k=0;k<incrQuantity;k++){
				current_xp++;
				level = (ChildResourceData.exp_level.get(current_xp) != null) ? ChildResourceData.exp_level.get(current_xp) : level;
			}
		}

		// Each resource of the type receives the whole incrQuantity once, and
		// increaseCurrentCriteria decides whether it unlocks; the set and put calls store back the
		// same objects.
		for (int i = 0; i < resList.size(); i++) {
			ChildResource res = resList.get(i);
			res.increaseCurrentCriteria(incrQuantity);
			resList.set(i, res);
		}

		unlockables.put(unlockableType, resList);
	}

	/**
	 * Replaces the stats with the same id if present,
	 * otherwise adds them, dropping the oldest when 30 are stored
	 * 
	 * @param childStats
	 */
	public void upsertStat(ChildStats childStats) {
		if(childStats == null)
			throw new NullPointerException();

		// check if it has to be updated
		for(int i=0;i<childStatsList.size();i++) {
			if(childStatsList.get(i).getId().equals(childStats.getId())) {
				childStatsList.remove(i);
				childStatsList.add(i, childStats);
				return;
			}
		}

		// The cap applies only when the size is exactly 30: index 0, the earliest appended entry,
		// is removed before appending. A replacement by id keeps its position and never trims.
		if(childStatsList.size() == 30) {
			childStatsList.remove(0);
		}
		
		childStatsList.add(childStats);
	}

	/**
	 * Return the stats object whose date has the same day of year as the parameter.
	 * Null if not present
	 * @param date
	 * @return
	 */
	public ChildStats getStatFromDate(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int day = cal.get(Calendar.DAY_OF_YEAR);

		// Only the day of year is compared, so entries from different years on the same calendar
		// day also match; the first such entry in list order is returned.
		for(int i=0;i<childStatsList.size();i++) {
			cal.setTime(childStatsList.get(i).getDate());
			if(day == cal.get(Calendar.DAY_OF_YEAR))
				return childStatsList.get(i);
		}
		return null;
	}

	public List<String> getChildStatisticsIds() {
		return childStatisticsIds;
	}

	public void setChildStatisticsIds(List<String> childStatisticsIds) {
		this.childStatisticsIds = childStatisticsIds;
	}

	public boolean hasActivity(String activityId) {
		return activities_ids.contains(activityId);
	}
	//if we want to get the ids of the activities
	public List<String> getActivitiesIds () { return activities_ids; }
	public void setActivitiesIds (List<String> activities_ids) { this.activities_ids = activities_ids; }
	/**
	 * Resets only the activities list; activities_ids, which hasActivity reads, is left unchanged.
	 */
	public void clearActivities () { activities = new ArrayList<>(); }

	/**
	 * An unseen id gets a fresh counter; for an existing entry the put re-stores the same object.
	 */
	public void addAnsweredQuestion(String questionId, boolean correct) {
		QuestionToHide question = questionsToHide.get(questionId);
		if(question == null)
			question = new QuestionToHide(questionId);
		if(correct)
			question.addCorrectAnswer();
		else
			question.addWrongAnswer();

		questionsToHide.put(questionId, question);
	}

	/**
	 * Ids never answered are shown; otherwise QuestionToHide decides.
	 */
	public boolean showQuestion(String questionId) {
		QuestionToHide question = questionsToHide.get(questionId);
		if(question == null)
			return true;

		return question.showQuestion();
	}

	/**
	 * A question is hidden once wrongTimes reaches 2, which takes two wrong answers or a single
	 * correct one, because addCorrectAnswer jumps the count straight to 2.
	 */
	public static class QuestionToHide {

		@JsonProperty("question_id")
		public String questionId = null;
		@JsonProperty("wrong_times")
		public int wrongTimes = 0;

		public QuestionToHide() {
		}
		
		public QuestionToHide(String questionId) {
			this.questionId = questionId;
		}

		public void addWrongAnswer() {
			wrongTimes++;
		}

		public void addCorrectAnswer() {
			wrongTimes = 2;
		}

		public boolean showQuestion() {
			return !(wrongTimes >= 2);
		}
	}
}
