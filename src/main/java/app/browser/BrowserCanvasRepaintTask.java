/*
 * Repaints the browser canvas once while Renderer.firstRun is set, clearing the flag so later
 * timer runs skip it.
 */
package app.browser;

import app.Renderer;

import java.util.TimerTask;

public final class BrowserCanvasRepaintTask extends  TimerTask
{
    public final void run() {
        if(Renderer.firstRun) {
            Renderer.firstRun = false;

            // single repaint
            Browser.canvas.repaint();
		}
	}
}
