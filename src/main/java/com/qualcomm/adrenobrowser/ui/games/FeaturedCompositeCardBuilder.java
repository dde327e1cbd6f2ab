/*
 * Builds the featured games card as a double-sided card. The featured list builder supplies the
 * front and a game detail builder supplies the back, which FeaturedCard flips to with the tapped
 * game through flipToBack.
 */
package com.qualcomm.adrenobrowser.ui.games;

import com.qualcomm.adrenobrowser.GameBrowserActivity;
import com.qualcomm.adrenobrowser.ui.card.Card;
import com.qualcomm.adrenobrowser.ui.card.CardBuilder;
import com.qualcomm.adrenobrowser.ui.card.DoubleSidedCard;

public class FeaturedCompositeCardBuilder extends CardBuilder {
    public FeaturedCompositeCardBuilder(GameBrowserActivity context) {
        super(context);
    }

    @Override
    protected Card defineCard() {
        FeaturedCardBuilder front = new FeaturedCardBuilder(activity);
        GameDetailCardBuilder back = new GameDetailCardBuilder(activity);
        return new DoubleSidedCard<>(activity, front, back);
    }
}
