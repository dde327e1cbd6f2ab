/*
 * Gives the card builder its news card by creating a NewsCard for the builder's activity.
 */
package com.qualcomm.adrenobrowser.ui.news;

import com.qualcomm.adrenobrowser.GameBrowserActivity;
import com.qualcomm.adrenobrowser.ui.card.Card;
import com.qualcomm.adrenobrowser.ui.card.CardBuilder;

public class NewsCardBuilder extends CardBuilder<Object> {

    public NewsCardBuilder(GameBrowserActivity context) {
        super(context);
    }

    @Override
    protected Card<Object> defineCard() { return new NewsCard(activity); }

}
