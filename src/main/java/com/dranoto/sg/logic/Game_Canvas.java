package com.dranoto.sg.logic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** The game's view, inflated from layout main. */
public class Game_Canvas extends View {
	public boolean isPause = false;
	public Sanguo_h sg = new Sanguo_h();

	public Game_Canvas(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
