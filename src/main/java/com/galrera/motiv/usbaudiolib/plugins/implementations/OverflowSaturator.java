/*
 * Wraps a native saturator object behind the AudioPlugin interface, keeping only its handle and a
 * user-visible name that defaults to the class's simple name. It reports no parameters, and each
 * clone gets a fresh native object that its own finalize() later deletes.
 */
package com.galrera.motiv.usbaudiolib.plugins.implementations;

import com.galrera.motiv.usbaudiolib.AudioManager;
import com.galrera.motiv.usbaudiolib.plugins.interfaces.AudioPlugin;
import com.galrera.motiv.usbaudiolib.plugins.interfaces.PluginParameter;

import java.util.List;

public class OverflowSaturator implements AudioPlugin
{
  static
  {
    // Load the native audio library
    AudioManager.loadLibrary();
  }

  @Override
  public void setName(String name)
  {
    this.name = name;
  }

  private long handle;

  private String name;

  public OverflowSaturator()
  {
    handle = OverflowSaturator_new();
    name = getClass().getSimpleName();
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    // The shallow copy keeps the original's name; the copied handle is overwritten below so the
    // original and the clone do not both delete the same native object in finalize.
    OverflowSaturator p = (OverflowSaturator) super.clone();

    // The clone gets its own native object instead of sharing the handle
    p.handle = OverflowSaturator_new();
    return p;
  }

  @Override
  public void finalize() throws Throwable
  {
    OverflowSaturator_delete(handle);
    super.finalize();
  }

  @Override
  public long getHandle()
  {
    return handle;
  }

  @Override
  public String getName()
  {
    return name;
  }

  @Override
  public List<PluginParameter> getParameters()
  {
    return null;
  }

  private native long OverflowSaturator_new();
  private native void OverflowSaturator_delete(long handle);
}
