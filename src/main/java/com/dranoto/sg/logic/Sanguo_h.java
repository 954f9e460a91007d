package com.dranoto.sg.logic;

/** The game state that the activity touches. */
public class Sanguo_h {
	/** This 360 build's channel number. */
	public static int cid = 360;

	/** The selected game screen; -1 once the 360 account has signed in. */
	public int sg_gn_sel;
	/** The game is to redraw the whole screen. */
	public boolean sg_gn_need_fl;
}
