/*
 * Stand-in for a handset maker's canvas class that no registry serves. On the handset it adds the
 * maker's own extras to MIDP's Canvas; the game uses none of them, so here it is a plain Canvas.
 */
package com.alcatelonetouchx;

import javax.microedition.lcdui.Canvas;

public abstract class CanvasPlus extends Canvas {
}
