/*
 * Handles associations and streams for the device. It keeps a count of live associations on the
 * screen status line and picks a stream listener for each channel label, asking the caller's
 * mapper first and then the superclass. Listeners that need the ICE connection are given it.
 */
package pe.pi.client.small;

import com.phono.srtplight.Log;

import java.util.ArrayList;
import java.util.function.BiFunction;

import pe.pi.client.base.dataChannel.IceConnectJSON;
import pe.pi.client.device.endpoints.core.PermittedEndpointMaker;
import pe.pi.client.endpoints.rtmedia.NeedsICE;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.Association;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.SCTPStreamListener;

public class ApplicationEndpointMaker extends PermittedEndpointMaker {

    /**
     * Static, so the count shown under "A" covers every maker in the process, not just this one.
     */
    private static final ArrayList<Association> assocs = new ArrayList<>();
    SmallScreen _screen;
    IceConnectJSON _ice;

    BiFunction<String, SCTPStream, SCTPStreamListener> mkEndpointForLabelFunc;

    public ApplicationEndpointMaker(SmallScreen screen, IceConnectJSON ic) {
        _screen = screen;
        _ice = ic;
    }

    public void setFunMapper(BiFunction<String, SCTPStream, SCTPStreamListener> mapFun) {
        mkEndpointForLabelFunc = mapFun;
    }

    @Override
    public void onAssociated(Association a) throws IllegalAccessError {
        super.onAssociated(a);
        synchronized (assocs) {
            assocs.add(a);
        }
        int assocnt = assocs.size();
        _screen.setStatus("A", "" + assocnt);
    }

    @Override
    public void onDisAssociated(Association a) {
        Log.debug("Disconnected association.");
        synchronized (assocs) {
            assocs.remove(a);
        }
        int assocnt = assocs.size();
        _screen.setStatus("A", "" + assocnt);
        // When the last association closes, the screen is reset to the idle message.
        if (assocnt == 0) {
            _screen.clearScreen();
            _screen.showMessage("|pipe|");
        }
    }

    @Override
    protected SCTPStreamListener mkEndpointForLabel(String lab, SCTPStream s) {
        SCTPStreamListener ret = null;
        Log.info("App mkEndpointForLabel " + lab);
        if (mkEndpointForLabelFunc != null) {
            Log.info("mapper " + lab);
            ret = mkEndpointForLabelFunc.apply(lab, s);
        } else {
            Log.warn("no mapper for " + lab);
        }
        // A null from the mapper, or a missing mapper, falls back to the superclass; a failure
        // there is logged and null is returned.
        if (ret == null) {
            try {
                ret = super.mkEndpointForLabel(lab, s);
            } catch (Throwable x) {
                Log.error("can't make stream of type " + lab + " because " + x.getMessage());
            }
        }
        Log.verb("post mapper " + lab + " is " + (ret == null ? "null" : ret.getClass().getName()));

        // Only NeedsICE listeners get the connection, cast to SliceConnectJSON.
        if ((ret != null) && (ret instanceof NeedsICE)) {
            ((NeedsICE) ret).setICE((SliceConnectJSON) _ice);
        }
        return ret;
    }


    @Override
    public void addedMaster() {
        _screen.setStatus("A", "+");
        setOwnedFlag(true);
        _screen.showMessage("|pipe|");
    }

    /**
     * Hook that addedMaster calls with true; a subclass overrides it to react to gaining a master.
     */
    protected void setOwnedFlag(boolean owned) {
        // no-op by default
    }
}
