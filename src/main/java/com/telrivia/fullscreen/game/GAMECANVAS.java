package com.telrivia.fullscreen.game;

import javax.microedition.lcdui.game.GameCanvas;

public abstract class GAMECANVAS extends GameCanvas
{
    public GAMECANVAS(boolean suppressKeyEvents) {
        super(suppressKeyEvents);
    }

	// Negative key codes are mapped to their positive value
	private int translateMotoKeyToVxxx(int k)
	{
		// Codes in the two signs collapse to one value, so a key reported as -5 and one reported
		// as 5 reach the hooks identically.
		if( k < 0 ) return -k;
		return k;
	}

	// Overridable hooks, called with the translated key code
	public void KEYPRESSED( int key )
	{
	}
    /**
     * MIDP calls these; subclasses override the upper-case hooks, which never see a negative code.
     */
    public void keyPressed( int key )
	{
		KEYPRESSED( translateMotoKeyToVxxx(key) );
	}

	public void KEYRELEASED( int key )
	{
	}
    public void keyReleased( int key )
	{
		KEYRELEASED( translateMotoKeyToVxxx(key) );
	}

	public void KEYREPEATED( int key )
	{
	}
	public void keyRepeated( int key )
	{
		KEYREPEATED( translateMotoKeyToVxxx(key) );
	}
}
