/*
 * Builds the group-editing card; defineCard supplies a GroupEditCardSplit bound to the activity,
 * so callers of this builder get that subclass rather than GroupEditCard itself.
 */
package com.qualcomm.adrenobrowser.ui.games;

import com.qualcomm.adrenobrowser.GameBrowserActivity;
import com.qualcomm.adrenobrowser.service.games.InstalledGame;
import com.qualcomm.adrenobrowser.ui.card.Card;
import com.qualcomm.adrenobrowser.ui.card.CardBuilder;

import java.util.ArrayList;

public class GroupEditCardBuilder extends CardBuilder<ArrayList<InstalledGame>> {

	public GroupEditCardBuilder(GameBrowserActivity context) {
		super(context);
	}

	@Override
	protected Card<ArrayList<InstalledGame>> defineCard() {
		return new GroupEditCardSplit(activity);
	}

}
