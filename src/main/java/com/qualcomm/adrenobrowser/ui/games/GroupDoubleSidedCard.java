package com.qualcomm.adrenobrowser.ui.games;

import android.os.Bundle;

import com.qualcomm.adrenobrowser.GameBrowserActivity;
import com.qualcomm.adrenobrowser.service.games.InstalledGame;
import com.qualcomm.adrenobrowser.ui.card.CardBuilder;
import com.qualcomm.adrenobrowser.ui.card.DoubleSidedCard;

import java.util.ArrayList;

public class GroupDoubleSidedCard extends
		DoubleSidedCard<ArrayList<InstalledGame>> {
	/**
	 * Bundle key recording whether the card was showing its edit back.
	 */
	private static final String TAG_IS_EDITING = "GroupDoubleSidedCard.isEditing";

	public GroupDoubleSidedCard(GameBrowserActivity context,
			GroupCardBuilder front, CardBuilder<?>... backs) {
		super(context, front, backs);
	}
	
	/**
	 * Kept so that restoring state can pass the same list to the edit back.
	 */
	private ArrayList<InstalledGame> target;

	@Override
	public void setTarget(ArrayList<InstalledGame> target) {
		super.setTarget(target);
		this.target = target;
	}
	
	@Override
	public void onRestoreInstanceState(Bundle inState) {
		// Flips to the edit back before super restores state. target must already be set, or
		// flipToBack receives null.
		if (inState.getBoolean(TAG_IS_EDITING, false)) {
			flipToBack(GroupCompositeCardBuilder.EDIT_GROUP, target);
		}
		super.onRestoreInstanceState(inState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The only back is the edit face, so any flipped state counts as editing.
		if (isFlipped()) {
			outState.putBoolean(TAG_IS_EDITING, true);
		} else {
			outState.putBoolean(TAG_IS_EDITING, false);
		}
		super.onSaveInstanceState(outState);
	}

}
