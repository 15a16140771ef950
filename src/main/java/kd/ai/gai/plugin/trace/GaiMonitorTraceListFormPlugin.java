/*
 * Form plugin that listens for hyperlink clicks on its form through the HyperLinkClickListener
 * callback below.
 */
package kd.ai.gai.plugin.trace;

import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class GaiMonitorTraceListFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener{


  public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
  }
}
