package app.browser;

import app.Config;
import app.GameContext;
import app.Page;

public final class ConnectionTask extends Thread {

  public GameContext context;
  public String url;
  public Page page;
  public int mode;

  public ConnectionTask(GameContext context, String url)
  {
    this.context = context;
    this.url = url;
  }

  public ConnectionTask(Page page, String url)
  {
    this.mode = -1;
    this.page = page;
    this.url = url;
  }

  public ConnectionTask(Page page)
  {
    this.mode = 1;
    this.page = page;
  }

  @Override
  public final void run()
  {

  // Modes 1 and -1 send an overlay request, any other mode loads the url in the given context
  switch ( mode ) {
  // Mode 1 is set only by the page-only constructor, so url is null here and the request
  // carries "s=0" with no user.
  case 1:
      page.owner.load("overlay:" + GameContext.getText(60), page.url, "s=0");
    break;
  // Mode -1 keeps the page not done only while the request is made. The user is the text after
  // the last '/', so a url ending in '/' sends an empty "u=".
  case -1:
      page.done = false;
      if ( Config.matches(url, page.url) ) {
        String user = url.substring(url.lastIndexOf('/') + 1);
          page.owner.load("overlay:" + GameContext.getText(60), page.url, "s=1&u=" + user);
      }
      page.done = true;
    break;
  // Mode stays 0 only when built with a GameContext.
  default:
    context.load(url, null, null);
  break;
  }

 }

}
