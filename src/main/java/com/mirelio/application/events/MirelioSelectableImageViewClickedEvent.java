/*
 * Carries a reference to one MirelioSelectableImageView, set by the constructor and returned by
 * the getter. The field is package-visible and not final, so code in the same package could
 * replace it.
 */
package com.mirelio.application.events;

import com.mirelio.application.view.MirelioSelectableImageView;

public class MirelioSelectableImageViewClickedEvent {

    MirelioSelectableImageView mirelioSelectableImageView;

    public MirelioSelectableImageViewClickedEvent(MirelioSelectableImageView mirelioSelectableImageView){
        this.mirelioSelectableImageView = mirelioSelectableImageView;
    }

    public MirelioSelectableImageView getMirelioSelectableImageView() {
        return mirelioSelectableImageView;
    }
}
