/*
 * Controller contract for a player view, mirroring the show, hide, anchor and enable calls of
 * Android's MediaController, plus showOnce(View).
 */
package com.velsarix.widget;

import android.view.View;
import android.widget.MediaController;

/**
 * 定义播放器控制中心的接口
 */
public interface IMediaController {

    public void hide();

    public boolean isShowing();

    public void setAnchorView(View view);

    public void setEnabled(boolean enabled);

    public void setMediaPlayer(MediaController.MediaPlayerControl player);

    public void show(int timeout);

    public void show();

    public void showOnce(View view);
}
