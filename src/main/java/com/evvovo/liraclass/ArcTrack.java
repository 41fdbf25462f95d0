package com.evvovo.liraclass;

import com.evvovo.boothcore.utils.Vector2;

import java.util.ArrayList;

/**
 * points, hitColors and visible are parallel lists, one entry per sample.
 */
class ArcTrack {
    ArcTrack(CloudMask mk){
        owner = mk;
    }
    final CloudMask owner;
    public Vector2 start,end;
    public ArrayList<Boolean> visible;
    public ArrayList<WarpRegion> hitColors;
    public ArrayList<Vector2> points;
}
