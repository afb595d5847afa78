/*
 * Action 0 tears the VPN down and posts VpnStartTask action 2, which calls stopSelf. Any other
 * action calls stopSelf directly.
 */
package app.battery;

import com.ly.proxy.MyVpnService;

public final class VpnStopTask implements Runnable {
    public final int action;
    public final MyVpnService service;

    public VpnStopTask(MyVpnService service, int action) {
        this.action = action;
        this.service = service;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                service.stopVpn();
                service.mainHandler.post(new VpnStartTask(service, 2));
                return;
            default:
                service.stopSelf();
        }
    }
}
