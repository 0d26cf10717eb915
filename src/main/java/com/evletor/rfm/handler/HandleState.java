/*
 * Answers the web page's state polls and settings changes. handle parses the "j" JSON into
 * ConfigData. A power request only broadcasts a local-server toggle. Any other request goes to
 * writeStatus, which may apply a new color scheme and replies with JSON whose config, info and
 * menu parts depend on what the page sent. Changes reach the rest of the app as local broadcasts
 * on the same CHECK_EVENT action.
 */
package com.evletor.rfm.handler;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.evletor.http.HttpUtil;
import com.evletor.rfm.MainController;
import com.evletor.rfm.config.AppConstants;
import com.evletor.rfm.item.ColorScheme;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.rfm.cache2.Authentication;
import com.evletor.rfm.cache2.RequestInfo;
import com.evletor.rfm.json.ConfigData;
import com.evletor.rfm.json.InfoData;
import com.evletor.rfm.json.MenuData;
import com.evletor.rfm.json.Payload;

import lombok.SneakyThrows;

public class HandleState {


    /* Public Methods */


    public void handle(Context context, RequestInfo requestInfo) {
        String data = requestInfo.getParameter("j");
        // Without "j" nothing is written to the response.
        if (null == data) {
            return; // Bad request
        }

        Payload payload = new Payload(new ConfigData());
        try {
            payload.read(data);

            // The power branch writes no response body.
            if (payload.config.power) {
                // toggle local server
                Intent intent = new Intent("com.evletor.rfm.free.CHECK_EVENT");
                intent.putExtra(AppConstants.AppearanceAction.getActionKey(), AppConstants.AppearanceAction.TOGGLE_LOCALHOST);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else {
                writeStatus(context, requestInfo, payload.config);
            }
        } finally {
            // Reset runs even if parsing throws.
            payload.reset();
        }
    }


    /* Private Methods */


    @SneakyThrows
    private void writeStatus(Context context, RequestInfo requestInfo, ConfigData config) {
        // Stays null unless the color is actually changed, so a differing index without update set
        // yields a config with null color data.
        ConfigData.ColorData data = null; // new
        Authentication authentication = Authentication.getInstance(); // 인증키
        Payload payload = new Payload(); // 전달
        try {
            // Three cases: a valid index that differs from the current one, the same index as now
            // (a poll), or no usable color, which sends the full config, info and menu.
            if (null != config.color && 0 <= config.color.index) {
                if (config.color.index != ColorScheme.getInstance().getIndex()) {
                    // apply changes
                    if (true == config.update) {
                        // apply the changes
                        ColorScheme.getInstance().select(context, config.color.index);
                        data = ColorScheme.getInstance().snapshot();

                        // 색상이 변경되어 새로고침 해야 한다
                        Intent intent = new Intent("com.evletor.rfm.free.CHECK_EVENT");
                        intent.putExtra(AppConstants.AppearanceAction.getActionKey(), AppConstants.AppearanceAction.UPDATE_COLOR);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                    // build response strings
                    boolean limited = authentication.hasShareKey(requestInfo);
                    payload.setConfig(ConfigData.create(data, null, limited));
                    payload.setInfo(InfoData.create(context, requestInfo, limited));
                } else {
                    // check for the changes
                    MainController.getInstance().refreshClock(context);
                    // On a poll, info is added only if something changed after the page's last
                    // known time; otherwise the payload stays empty.
                    if (MainController.getInstance().isChangedSince(config.time)) {
                        payload.setInfo(InfoData.create(context, requestInfo, authentication.hasShareKey(requestInfo)));
                    }
                }
            } else {
                // build response strings
                boolean limit = authentication.hasShareKey(requestInfo);
                // No usable color in the request: the current color snapshot goes out with the
                // menu built for this request.
                payload.setConfig(ConfigData.create(ColorScheme.getInstance().snapshot(),
                        LocaleManager.getInstance().buildMenu(context, requestInfo), limit));
                payload.setInfo(InfoData.create(context, requestInfo, limit));
                payload.setMenu(MenuData.create(LocaleManager.getInstance().getHelperFor(requestInfo)));
            }

            // write the items or empty response
            HttpUtil.sendString(requestInfo.getHttpContext(), requestInfo.getResponse(),
                    payload.toJson(), "application/json", "UTF-8"
            );
        } finally {
            // Reset also runs when building or sending fails.
            payload.reset(); // clean up
        }
    }

}
