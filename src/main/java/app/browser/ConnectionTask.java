package app.browser;

public final class ConnectionTask extends lib.Thread {

  public GameContext context;
  public String url;
  public Session session;
  public int mode;

  public ConnectionTask(GameContext context, String url)
  {
    this.context = context;
    this.url = url;
  }

  public ConnectionTask(Session session, String url)
  {
    this.mode = -1;
    this.session = session;
    this.url = url;
  }

  public ConnectionTask(Session session)
  {
    this.mode = 1;
    this.session = session;
  }

  @Override
  public final void run()
  {

  // Modes 1 and -1 send an overlay request, any other mode loads the url in the given context
  switch ( mode ) {
  // Mode 1 is set only by the session-only constructor, so url is null here and the request
  // carries "s=0" with no user.
  case 1:
      session.navigator.sendRequest((new StringBuffer()).append((new StringBuffer()).append("overlay").append(":").toString()).append(GameContext.getString(60)).toString(), session.homeUrl, "s=0");
    break;
  // Mode -1 keeps session.loading true only while the request is made. The user is the text after
  // the last '/', so a url ending in '/' sends an empty "u=".
  case -1:
      session.loading = true;
      if ( Config.matches(url, session.baseUrl) ) {
        String user = (url.substring((url.lastIndexOf('/') + 1)));
          session.navigator.sendRequest((new StringBuffer()).append((new StringBuffer()).append("overlay").append(":").toString()).append(GameContext.getString(60)).toString(), session.homeUrl, (new StringBuffer()).append("s=1&u=").append(user).toString());
      }
      session.loading = false;
    break;
  // Mode stays 0 only when built with a GameContext.
  default:
    Browser.canvas.setContext(context);
    Browser.canvas.loader.loadUrl(url);
  break;
  }

 }

}
