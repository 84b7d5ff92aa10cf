/*
 * Writes a bundle of absolute-address request groups in one client call and sets a status on every
 * item of each group from the overall and per-group results.
 */
package com.garvozo.ignition.drivers.siemens.requests;

import com.garvozo.ignition.drivers.siemens.SiemensS7Client;
import com.garvozo.ignition.drivers.siemens.aglink.RequestGroup;
import com.garvozo.ignition.drivers.siemens.opcua.SiemensWriteItem;

import de.deltalogic.accon.aglink4.AglErrorCodes;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

public class AbsoluteWriteRequest extends AbstractSiemensWriteRequest<Boolean> {
  private final List<RequestGroup<SiemensWriteItem>> bundle;

  public AbsoluteWriteRequest(
      SiemensS7Client client,
      ExecutorService blockingExecutor,
      List<RequestGroup<SiemensWriteItem>> bundle,
      String deviceName) {
    super(client, blockingExecutor, deviceName);
    this.bundle = bundle;
  }

  @Override
  protected Boolean runBlocking() throws Exception {
    return client.absoluteWrite(bundle.stream().map(RequestGroup::getAglDataRw).toList());
  }

  @Override
  protected void onSendSuccess(Boolean allOk) {
    for (RequestGroup<SiemensWriteItem> group : bundle) {
      // Same rule as the read side: a group counts as failed only when allOk is false and its own
      // error differs from AGL40_SUCCESS; its items then get status 0x80010000, all others GOOD.
      if (!allOk
          && group.getAglDataRw().getError() != AglErrorCodes.AGL40_SUCCESS) {
        group.getItems().forEach(it -> it.setStatus(0x80010000L));
        // The message reads the first item's address, so a failing group is expected to hold at
        // least one item.
        logger.debugf(
            "write: write to %s tags starting at %s failed with error: %s",
            group.getItems().size(),
            group.getItems().get(0).getAddress(),
            group.getAglDataRw().getError());
      } else {
        group.getItems().forEach(it -> it.setStatus(StatusCode.GOOD));
      }
    }
  }

  @Override
  protected java.util.List<? extends SiemensWriteItem> getWriteItems() {
    return bundle.stream().flatMap(g -> g.getItems().stream()).toList();
  }
}
