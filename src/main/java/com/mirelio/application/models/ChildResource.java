/*
 * Describes one unlockable reward (a badge, background or avatar) with locked and unlocked icon
 * names, an unlock threshold and a progress counter. Instances come from the Builder, whose build
 * call runs the validating private constructor, or from JSON mapping through the no-argument
 * constructor. increaseCurrentCriteria adds progress and switches the resource to enabled once it
 * reaches criteria, posting a BadgeWonEvent for badges. getResourceFullName turns nameResId and
 * the Param list into display text through Android resources, falling back to an empty string.
 */
package com.mirelio.application.models;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.mirelio.application.events.BadgeWonEvent;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.utils.App;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.prirevia.manabook.api.models.ManabookModel;

public class ChildResource extends ManabookModel {

	/**
	 * The res id (name) of the reward
	 */
	@JsonProperty("name_res")
	private String nameResId;

	/**
	 * The parameters for the name of the reward
	 */
	@JsonProperty("name_parameters")
	private List<Param> nameParameters;

	/**
	 * The resource id (name) of the unlocked icon
	 */
	@JsonProperty(required = true, value = "enable_res")
	private String enableResId;

	/**
	 * The resource id (name) of the locked icon
	 */
	@JsonProperty(required = true, value = "disable_res")
	private String disableResId;

	@JsonProperty("res_type")
	private ResourceType resourceType;

	/**
	 * The sub type of the reward
	 */
	@JsonProperty("res_sub_type")
	private int subType;

	/**
	 * True if the icon is unlocked
	 */
	@JsonProperty(required = true, value = "is_enabled")
	private boolean isEnabled;

	/**
	 * The value the current criteria has to reach to unlock the icon
	 */
	@JsonProperty("criteria")
	private int criteria;

	/**
	 * The quantity used for the plural name string
	 */
	@JsonProperty("name_params_quantity")
	private int nameParamsQuantity = 0;

	/**
	 * how much is it complete
	 */
	@JsonProperty("current_criteria")
	private int currentCriteria = 0;

	public void setNameResId(String nameResId) {
		this.nameResId = nameResId;
	}

	public String getEnableResId() {
		return enableResId;
	}

	public void setEnableResId(String enableResId) {
		this.enableResId = enableResId;
	}

	public String getDisableResId() {
		return disableResId;
	}

	public void setDisableResId(String disableResId) {
		this.disableResId = disableResId;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	private ChildResource() {}
	
	/**
	 * Rejects a null or empty icon name and a negative subType with IllegalArgumentException, so a
	 * Builder whose enableResId or disableResId was never set fails in build. restype, criteria
	 * and the name fields are not checked.
	 */
	private ChildResource(String nameResId, List<Param> nameParameters, int nameParamsQuantity, String enableResId, String disableResId, 
			ResourceType restype, int subType, boolean isEnabled, int criteria) {
		this();
		if (TextUtils.isEmpty(enableResId)) 
			throw new IllegalArgumentException("enableResId must be valid");

		if (TextUtils.isEmpty(disableResId)) 
			throw new IllegalArgumentException("disableResId must be valid");

		if (subType < 0)
			throw new IllegalArgumentException("subType must be valid");
		
		setNameResId(null);
		this.criteria = criteria;
		this.nameResId = nameResId;
		this.nameParameters = nameParameters;
		this.nameParamsQuantity = nameParamsQuantity;
		this.enableResId = enableResId;
		this.disableResId = disableResId;
		this.resourceType = restype;
		this.subType = subType;
		this.isEnabled = isEnabled;		
	}

	public ResourceType getResourceType() {
		return resourceType;
	}

	public void setResourceType(ResourceType resourceType) {
		this.resourceType = resourceType;
	}

	public int getSubType() {
		return subType;
	}

	public void setSubType(int subType) {
		this.subType = subType;
	}

	public int getCriteria() {
		return criteria;
	}

	public void setCriteria(int criteria) {
		this.criteria = criteria;
	}

	public String getNameResId() {
		return nameResId;
	}

	/**
	 * Progress keeps accumulating past criteria, but the unlock and the event happen only on the
	 * first call that reaches it. With criteria 5 and current 3, adding 2 gives 5, enables the
	 * resource and, for a badge, posts one event; later calls post nothing.
	 */
	public void increaseCurrentCriteria(int incrQuantity) {
		this.currentCriteria = currentCriteria + incrQuantity;
		if (this.criteria <= currentCriteria && !this.isEnabled) {
			this.isEnabled = true;
			if (this.getResourceType().equals(ResourceType.BADGE))
				EventBus.getInstance().post(new BadgeWonEvent(this.enableResId, this.getResourceFullName()));
		}

	}

	public int getCurrentCriteria() {
		return currentCriteria;
	}

	/**
	 * Returns an empty string when nameResId is empty, or when any lookup or formatting step
	 * throws, for example when getIdentifier finds no match and returns 0.
	 */
	public String getResourceFullName () {
		Context context = App.get().getApplicationContext();
		Resources r = context.getResources();

		if(TextUtils.isEmpty(nameResId))
			return "";

		// With null type and package passed to getIdentifier, nameResId must be a full resource
		// name that includes package and type.
		int resId = r.getIdentifier(nameResId, null, null);
		try {
			if (nameParameters == null || nameParameters.size() == 0)
				return r.getString(resId);

			String[] nameParametersArray = new String[nameParameters.size()];
			for (int i = 0; i < nameParameters.size(); i++)
				nameParametersArray[i] = nameParameters.get(i).toString(context);

			// A positive nameParamsQuantity selects the plural string for that count, with the
			// parameters as format arguments; otherwise the plain string is formatted with them.
			if (nameParamsQuantity > 0)
				return r.getQuantityString(resId, nameParamsQuantity, (Object[]) nameParametersArray);
			else
				return String.format(r.getString(resId), (Object[]) nameParametersArray);

		} catch (Exception e) {
			//the resource is not found
			return "";
		}
	}


	public static enum ResourceType {
		BADGE("badge"),
		BACKGROUND("background"),
		AVATAR("avatar");

		private String res;
		/**
		 * Stores the lowercase label that toString returns in place of the constant name.
		 */
		private ResourceType(String res) {
			this.res= res;
		}

		@Override
		public String toString() {
			return res;
		}
	}

	/**
	 * Holds one format argument for a reward name. When isPlural is false, value is printed as a
	 * number; otherwise value is used as a plural resource id and resolved for quantity.
	 */
	public static class Param implements Serializable {

		//a plain number, or a plural res id if isPlural
		@JsonProperty("res_param_value")
		public int value=0;
		@JsonProperty("res_param_is_plural")
		public boolean isPlural=false;
		@JsonProperty("res_param_quantity")
		public int quantity=0; //if plural

		public Param(){}
		public Param(int value) {this.value=value;}

		public Param(int value, boolean isPlural, int quantity) {
			this.value = value;
			this.isPlural = isPlural;
			this.quantity = quantity;
		}

		public String toString (Context context) {
			if (isPlural)
				return context.getResources().getQuantityString(value, quantity);
			else
				return Integer.toString(value);
		}
	}

	/**
	 * Defaults give an empty name, no parameters and a locked resource; enableResId, disableResId
	 * and restype stay null until they are set.
	 */
	public static class Builder {
		private String nameResId = "";
		private boolean isEnabled = false;
		private String enableResId;
		private String disableResId;
		private ResourceType restype;
		private int subtype;
		private int criteria;
		private List<Param> parameters = new ArrayList<>(); //parameters for the name of the resource
		/** the quantity for getQuantityString */
		private int nameParamsQuantity = 0;

		public Builder resType(ResourceType restype){
			this.restype =restype;
			return this;
		}
		public Builder subType (int subtype) {
			this.subtype = subtype;
			return this;
		}
		public Builder criteria(int criteria){
			this.criteria = criteria;
			return this;
		}
		public Builder nameResId(String nameResId){
			this.nameResId = nameResId;
			return this;
		}
		public Builder enableResId(String enableResId){
			this.enableResId = enableResId;
			return this;
		}
		public Builder disableResId(String disableResId){
			this.disableResId = disableResId;
			return this;
		}
		public Builder isEnabled(boolean isEnabled){
			this.isEnabled = isEnabled;
			return this;
		}

		public Builder nameParameters(List<Param> parameters){
			this.parameters = parameters;
			return this;
		}
		public Builder nameParamsQuantity(int nameParamsQuantity){
			this.nameParamsQuantity = nameParamsQuantity;
			return this;
		}
		public ChildResource build() {
			return new ChildResource(nameResId, parameters, nameParamsQuantity, enableResId, disableResId, restype, subtype, isEnabled, criteria);
		}

	}
}
