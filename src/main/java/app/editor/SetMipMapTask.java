/*
 * Runnable that hands a Grid mip map to the controller's view through setMipMap.
 */
package app.editor;

import app.table.Grid;

public class SetMipMapTask implements Runnable {
  public final EditController controller;
  public final Grid mipMap;

  public SetMipMapTask(EditController controller, Grid mipMap) {
    this.controller = controller;
    this.mipMap = mipMap;
  }

  @Override
  public void run() {
    controller.view.setMipMap(mipMap);
  }
}
