/*
 * Minimizes its Keepalive owner once, then cancels the owner's timer, ending that timer's thread.
 */
package keepalive;

import java.util.TimerTask;

public final class KeepaliveTask extends TimerTask {

  private final Keepalive owner;

  KeepaliveTask(Keepalive owner) {
    this.owner = owner;
  }

  public final void run() {
    owner.minimize();
    owner.minimizer.cancel();
  }
}
