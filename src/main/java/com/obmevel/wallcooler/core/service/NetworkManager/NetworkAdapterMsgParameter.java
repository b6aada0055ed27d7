/*
 * Extends a simple admin message parameter with one network adapter, carried as seven UTF strings
 * after the base class data. write and read call the superclass first and then writeAdapter or
 * readAdapter. Both sides must therefore keep the same field order: IP address, subnet mask, name,
 * MAC address, description, gateway and computer name. copy takes over the adapter of another
 * instance of this type.
 */
package com.obmevel.wallcooler.core.service.NetworkManager;

import com.obmevel.util.net.StreamUtil;
import com.obmevel.wallcooler.core.bridge.admin.BridgeAdminMsgParameter;
import com.obmevel.wallcooler.core.bridge.admin.SimpleMsgParameter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.ateb.xjpcap.NetworkAdapter;

public class NetworkAdapterMsgParameter extends SimpleMsgParameter {
    private NetworkAdapter networkAdapter = null;

    public void setNetworkAdapter(NetworkAdapter a) {
        networkAdapter = a;
    }

    public NetworkAdapter getNetworkAdapter() {
        return networkAdapter;
    }

    @Override
    public void write(OutputStream os) throws IOException {
        super.write(os);

        writeAdapter(os, getNetworkAdapter());
    }

    @Override
    public void read(InputStream is) throws IOException {
        super.read(is);

        // read always builds a fresh adapter, replacing any set before, rather than filling the
        // existing one.
        NetworkAdapter a = new NetworkAdapter();
        readAdapter(is, a);
        setNetworkAdapter(a);
    }

    @Override
    public void copy(BridgeAdminMsgParameter src) {
        super.copy(src);

        // A source of another parameter type copies only the base fields and leaves this adapter
        // unchanged.
        if (src instanceof NetworkAdapterMsgParameter) {
            // Creates an adapter on demand so that copying into an empty parameter has a target.
            if (getNetworkAdapter() == null)
                setNetworkAdapter(new NetworkAdapter());
            getNetworkAdapter().copy(((NetworkAdapterMsgParameter) src).getNetworkAdapter());
        }
    }

    /**
     * The strings carry no field names, so the order here must match readAdapter exactly.
     */
    public static void writeAdapter(OutputStream os, NetworkAdapter a) throws IOException {
        StreamUtil.writeUTF(os, a.getIPAddressAsString());
        StreamUtil.writeUTF(os, a.getSubnetMaskAsString());

        StreamUtil.writeUTF(os, a.getName());

        StreamUtil.writeUTF(os, a.getMacAddressAsString());
        StreamUtil.writeUTF(os, a.getDescription());

        StreamUtil.writeUTF(os, a.getGatewayAddressAsString());
        StreamUtil.writeUTF(os, a.getComputerName());
    }

    public static void readAdapter(InputStream is, NetworkAdapter a) throws IOException {
        a.setIPAddress(StreamUtil.readUTF(is));
        a.setSubnetMask(StreamUtil.readUTF(is));

        a.setName(StreamUtil.readUTF(is));

        a.setMacAddress(StreamUtil.readUTF(is));
        a.setDescription(StreamUtil.readUTF(is));

        a.setGatewayAddress(StreamUtil.readUTF(is));
        a.setComputerName(StreamUtil.readUTF(is));
    }
}
