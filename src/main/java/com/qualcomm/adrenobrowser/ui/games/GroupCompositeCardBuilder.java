/*
 * Builder for a two-sided group card. defineCard pairs a GroupCardBuilder front with a
 * GroupEditCardBuilder back inside a GroupDoubleSidedCard.
 */
package com.qualcomm.adrenobrowser.ui.games;

import com.qualcomm.adrenobrowser.GameBrowserActivity;
import com.qualcomm.adrenobrowser.service.games.InstalledGame;
import com.qualcomm.adrenobrowser.ui.card.Card;
import com.qualcomm.adrenobrowser.ui.card.CardBuilder;

import java.util.ArrayList;

public class GroupCompositeCardBuilder extends
		CardBuilder<ArrayList<InstalledGame>> {
	
	public final static int EDIT_GROUP = 0;

	public GroupCompositeCardBuilder(GameBrowserActivity context) {
		super(context);
	}

	@Override
	protected Card<ArrayList<InstalledGame>> defineCard() {
		// Each side gets its own builder on the same activity, and the edit builder is passed as
		// the only back.
		GroupCardBuilder front = new GroupCardBuilder(activity);
		GroupEditCardBuilder edit = new GroupEditCardBuilder(activity);
		return new GroupDoubleSidedCard(activity, front, edit);
	}

}
