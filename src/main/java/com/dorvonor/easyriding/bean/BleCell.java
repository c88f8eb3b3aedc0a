/*
 * Binds one BLE scan result to a row of the scan list. The cell wraps the ScanResult, inflates the
 * item layout and fills the row's two text views from it.
 */
package com.dorvonor.easyriding.bean;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaychang.srv.SimpleCell;
import com.jaychang.srv.SimpleViewHolder;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.dorvonor.easyriding.RNDApplication;
import com.dorvonor.ota_kukirin.R;

public class BleCell extends SimpleCell<ScanResult, BleCell.ViewHolder> {

    public BleCell(ScanResult scanResult) {
        super(scanResult);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.item_ble_cell;
    }

    @Override
    protected ViewHolder onCreateViewHolder(ViewGroup parent, View cellView) {
        return new ViewHolder(cellView);
    }

    @Override
    protected void onBindViewHolder(ViewHolder holder, int position, Context context, Object payload) {
        // The title is a fixed string resource, so every row shows the same name and only the
        // second line tells devices apart.
        holder.name.setText(RNDApplication.getInstance().getText(R.string.item_cell));
        // Parts are joined as MAC label, address, one space, RSSI label, then the RSSI number, so
        // a reading of -60 ends the line with "-60".
        holder.macAndRssi.setText(context.getText(R.string.mac_address)
                + getItem().getBleDevice().getMacAddress() + " " + context.getText(R.string.rssi) + getItem().getRssi());
    }

    static class ViewHolder extends SimpleViewHolder {
        TextView name;
        TextView macAndRssi;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.cell_name);
            macAndRssi = itemView.findViewById(R.id.mac_rssi);
        }
    }

}
