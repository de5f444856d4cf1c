/*
 * Wraps a list of User objects. The list is kept without copying, so later changes to it show
 * through getChildren.
 */
package com.mirelio.application.events;

import java.util.List;

import jp.co.prirevia.manabook.api.models.User;

public class LoadChildrenEvent {
    final List<User> mChildren;

    public LoadChildrenEvent(List<User> children){
        mChildren = children;
    }

    public List<User> getChildren(){
        return mChildren;
    }
}
