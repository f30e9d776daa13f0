/*
 * Build handler that passes build events on only when construction said it should, and reports the
 * number of builds since the last send as its details, e.g. "NUM_BUILDS=3".
 */
package com.crashlytics.tools.eclipse;

import com.crashlytics.api.WebApi;
import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.android.project.DefaultAndroidBuildHandler;

public class EclipseAndroidBuildHandler extends DefaultAndroidBuildHandler
{
  private final long _numBuildsSinceLastSend;
  private final boolean _shouldSend;

  public EclipseAndroidBuildHandler(WebApi api, AndroidProject proj, boolean shouldSend,
      long numBuildsSinceLastSend)
  {
    super(api, proj);
    this._shouldSend = shouldSend;
    this._numBuildsSinceLastSend = numBuildsSinceLastSend;
  }

  @Override
  public void notifyBuildEvent()
  {
    // When false, the event is dropped entirely.
    if (_shouldSend)
    {
      super.notifyBuildEvent();
    }
  }

  @Override
  protected String getDetails()
  {
    return "NUM_BUILDS=" + _numBuildsSinceLastSend;
  }
}
