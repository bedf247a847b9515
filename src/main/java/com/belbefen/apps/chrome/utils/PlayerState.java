/*
 * Holds a snapshot of playback (duration, position, rate, repeat mode, a state code and a playing
 * flag) and carries it as a Parcelable. getPercentPlayed derives progress from position and
 * duration, and toString reports only duration, rate and position.
 */
package com.belbefen.apps.chrome.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class PlayerState implements Parcelable{

    private long durationMillis;
    private int rate;
    private long positionMillis;
    /**
     * A new instance starts with repeatMode 1 and state -1 rather than 0; unparceling replaces
     * both with the written values.
     */
    private int repeatMode = 1;
    private int state = -1;
    private boolean playing;

    public PlayerState(){

    }

    /**
     * Reads in writeToParcel's order, which differs from the field declaration order: playing
     * comes before state and repeatMode.
     */
    protected PlayerState(Parcel in) {
        durationMillis = in.readLong();
        rate = in.readInt();
        positionMillis = in.readLong();
        playing = in.readByte() != 0;
        state = in.readInt();
        repeatMode = in.readInt();
    }

    @Override
    public String toString() {
        return new StringBuffer()
                .append("durationMillis:")
                .append(durationMillis)
                .append("--")
                .append("rate:")
                .append(rate)
                .append("--")
                .append("positionMillis:")
                .append(positionMillis)
                .toString();
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public void setDurationMillis(long durationMillis) {
        this.durationMillis = durationMillis;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public long getPositionMillis() {
        return positionMillis;
    }

    public void setPositionMillis(long positionMillis) {
        this.positionMillis = positionMillis;
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    /**
     * Returns position as a whole percentage of duration, truncated: 30000 of 120000 ms gives
     * 30000 / 1200 = 25. A zero position or duration returns 0 instead of dividing by zero, and a
     * position past the duration gives more than 100.
     */
    public int getPercentPlayed() {
        long pos = positionMillis;
        long dur = durationMillis;
        if(pos == 0 || dur == 0){
            return 0;
        }

        return new Double(pos / (dur / 100.0)).intValue();
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Must stay in step with the Parcel constructor; playing is written as a single byte.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(durationMillis);
        dest.writeInt(rate);
        dest.writeLong(positionMillis);
        dest.writeByte((byte) (playing ? 1 : 0));
        dest.writeInt(state);
        dest.writeInt(repeatMode);
    }

    public static final Creator<PlayerState> CREATOR = new Creator<PlayerState>() {
        @Override
        public PlayerState createFromParcel(Parcel in) {
            return new PlayerState(in);
        }

        @Override
        public PlayerState[] newArray(int size) {
            return new PlayerState[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
