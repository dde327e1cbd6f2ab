/*
 * Builder for the group card, whose target is a list of installed games. defineCard returns a new
 * GroupCard created on the builder's activity.
 */
package com.qualcomm.adrenobrowser.ui.games;

import com.qualcomm.adrenobrowser.GameBrowserActivity;
import com.qualcomm.adrenobrowser.service.games.InstalledGame;
import com.qualcomm.adrenobrowser.ui.card.CardBuilder;
import com.qualcomm.adrenobrowser.ui.games.group.GroupCard;

import java.util.ArrayList;

public class GroupCardBuilder extends CardBuilder<ArrayList<InstalledGame>> {

	public GroupCardBuilder(GameBrowserActivity context) {
		super(context);
	}

	@Override
	protected GroupCard defineCard() {
		return new GroupCard(activity);
	}

}
