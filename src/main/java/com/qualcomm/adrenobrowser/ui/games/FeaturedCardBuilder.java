/*
 * Builds the front face of the featured card: defineCard creates a FeaturedCard, and setTarget
 * ignores any target because the list does not depend on one.
 */
package com.qualcomm.adrenobrowser.ui.games;

import com.qualcomm.adrenobrowser.GameBrowserActivity;
import com.qualcomm.adrenobrowser.ui.card.CardBuilder;

public class FeaturedCardBuilder extends CardBuilder<Object> {
    public FeaturedCardBuilder(GameBrowserActivity context) {
        super(context);
    }

    @Override
    protected FeaturedCard defineCard() {
        return new FeaturedCard(activity);
    }

    @Override
    public void setTarget(Object target) {}
}
