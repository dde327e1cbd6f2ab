/*
 * Double-sided group card that keeps its edit state across instance-state save and restore. Saving
 * records whether the card is flipped to a back. Restoring a saved true sets mEditWhenLoaded on
 * the front GroupCard before the superclass restore runs.
 */
package com.qualcomm.adrenobrowser.ui.games;

import android.os.Bundle;

import com.qualcomm.adrenobrowser.GameBrowserActivity;
import com.qualcomm.adrenobrowser.service.games.InstalledGame;
import com.qualcomm.adrenobrowser.ui.card.CardBuilder;
import com.qualcomm.adrenobrowser.ui.card.DoubleSidedCard;
import com.qualcomm.adrenobrowser.ui.games.group.GroupCard;

import java.util.ArrayList;

public class GroupDoubleSidedCard extends
		DoubleSidedCard<ArrayList<InstalledGame>> {
	private static final String TAG_IS_EDITING = "GroupDoubleSidedCard.isEditing";

	public GroupDoubleSidedCard(GameBrowserActivity context,
			GroupCardBuilder front, CardBuilder<?>... backs) {
		super(context, front, backs);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle inState) {
		// The group is looked up again after a restore, so the front opens the edit back once it
		// has the group to edit.
		if (inState.getBoolean(TAG_IS_EDITING, false)) {
			((GroupCard) getFront().getCard()).mEditWhenLoaded = true;
		}
		super.onRestoreInstanceState(inState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Both branches write the key, so a saved bundle always holds an explicit value. A bundle
		// without the key reads as false on restore.
		if (isFlipped()) {
			outState.putBoolean(TAG_IS_EDITING, true);
		} else {
			outState.putBoolean(TAG_IS_EDITING, false);
		}
		super.onSaveInstanceState(outState);
	}

}
