/*
 * Runs a Boolean Callable on the Swing Event Dispatch Thread and returns its result to the calling
 * thread. When already on that thread it calls run directly; otherwise it blocks in
 * SwingUtilities.invokeAndWait until run finishes. Any Exception thrown by the callable, or an
 * interruption while waiting, yields false.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.tools.android.DeveloperTools;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

public class ForegroundWorker
  implements Runnable
{
  //==============================================================================================
  // Instance Variables
  //==============================================================================================

  private final Callable<Boolean> _callable;

  /**
   * Starts as true and is overwritten by each run; it is returned after execute finishes waiting.
   */
  private boolean _result = true;

  //==============================================================================================
  // Constructor
  //==============================================================================================

  public ForegroundWorker(Callable<Boolean> callable)
  {
    _callable = callable;
  }

  //==============================================================================================
  // Instance Methods
  //==============================================================================================

  public boolean execute()
  {
    if(SwingUtilities.isEventDispatchThread()){
      DeveloperTools.logD("Crashlytics is on event dispatch thread, checking UI to update");
      run();
    }else{
      try{
        DeveloperTools.logD("Crashlytics is not on event dispatch thread, so invoking indirectly.");
        // Blocks the calling thread until run has completed on the Event Dispatch Thread.
        SwingUtilities.invokeAndWait(this);
      }catch(InterruptedException e){
        // An interruption while waiting gives false, even if the callable later finishes.
        _result = false;
      }
      catch(InvocationTargetException e)
      {
        // run catches every Exception itself, so this is reached only for other Throwables.
        // _result then keeps its earlier value.
        DeveloperTools.logE("Crashlytics encountered an exception requesting for uninstall", e);
      }
    }
    DeveloperTools.logD("Crashlytics requested uninstall, and returned:" + _result);

    return _result;
  }

  @Override
  public void run()
  {
    try{
      // Any Exception from the callable is caught below and turned into false.
      _result = _callable.call();
    }catch(Exception e){
      _result = false;
    }
  }

}
