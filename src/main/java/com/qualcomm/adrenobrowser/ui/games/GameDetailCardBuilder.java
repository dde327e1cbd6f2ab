/*
 * Builder for the game detail card. defineCard returns a new GameDetailCard on the builder's
 * activity, which shows one featured game's header, description and screenshots.
 */
package com.qualcomm.adrenobrowser.ui.games;

import com.qualcomm.adrenobrowser.GameBrowserActivity;
import com.qualcomm.adrenobrowser.service.games.FeaturedGame;
import com.qualcomm.adrenobrowser.ui.card.Card;
import com.qualcomm.adrenobrowser.ui.card.CardBuilder;

public class GameDetailCardBuilder extends CardBuilder<FeaturedGame> {

	public GameDetailCardBuilder(GameBrowserActivity context) {
		super(context);
	}

	@Override
	protected Card<FeaturedGame> defineCard() {
		return new GameDetailCard(activity);
	}

}
