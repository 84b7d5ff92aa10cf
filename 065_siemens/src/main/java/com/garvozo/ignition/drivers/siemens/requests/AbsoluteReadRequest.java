/*
 * Reads a bundle of absolute-address request groups in one client call and hands the outcome to
 * each group's items, failing only the groups that report an error.
 */
package com.garvozo.ignition.drivers.siemens.requests;

import com.garvozo.ignition.drivers.siemens.SiemensS7Client;
import com.garvozo.ignition.drivers.siemens.aglink.RequestGroup;
import com.garvozo.ignition.drivers.siemens.opcua.SiemensReadItem;

import de.deltalogic.accon.aglink4.AglErrorCodes;

import java.util.List;
import java.util.concurrent.ExecutorService;

public class AbsoluteReadRequest extends AbstractSiemensReadRequest<Boolean> {

  private final List<RequestGroup<SiemensReadItem>> bundle;

  public AbsoluteReadRequest(
      SiemensS7Client client,
      ExecutorService blockingExecutor,
      List<RequestGroup<SiemensReadItem>> bundle,
      boolean isSubscription,
      String deviceName) {
    super(client, blockingExecutor, isSubscription, deviceName);
    this.bundle = bundle;
  }

  @Override
  protected Boolean runBlocking() throws Exception {
    // The boolean result is taken as whether all groups succeeded; each group's own error code is
    // checked only when it is false.
    return client.absoluteRead(bundle.stream().map(RequestGroup::getAglDataRw).toList());
  }

  @Override
  protected void onSendSuccess(Boolean allOk) {
    for (RequestGroup<SiemensReadItem> group : bundle) {
      // A group is failed only if the whole call reported a problem and that group's own error is
      // not success; for example, with allOk false, a group still holding AGL40_SUCCESS is
      // processed normally.
      if (!allOk
          && group.getAglDataRw().getError() != AglErrorCodes.AGL40_SUCCESS) {
        logger.debugf(
            "read: absoluteRead of '%s' failed: %s",
            group.getAglDataRw(), group.getAglDataRw().getError());
        group.getItems().forEach(it -> it.setError(0x80010000L));
      } else {
        group.process(logger);
      }
    }
  }

  @Override
  protected java.util.List<? extends SiemensReadItem> getReadItems() {
    return bundle.stream().flatMap(g -> g.getItems().stream()).toList();
  }
}
