/*
 * Builds an image mask from two reference points (leftPoint, rightPoint) and sourceImage.
 * buildMask samples colours along 24 rays fanned around the two points. On each ray it keeps a
 * contiguous run of samples: the run starts where a sample is darker than the nearest of ten guide
 * samples and continues while samples stay close to the run's colour. smoothRuns then resets runs
 * that stand out from their neighbours. The run ends are joined into a polygon in the outline
 * field. drawMask fills that polygon at half scale and multiplies a cloud texture into it.
 * buildClosedMask reshapes the outline left by buildMask and redraws, so buildMask must run first.
 */
package com.evvovo.liraclass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.evvovo.boothcore.utils.Bounds;
import com.evvovo.boothcore.utils.Vector2;
import com.evvovo.makeryourpicolder.R;

import java.util.ArrayList;

public class CloudMask {
    public Vector2 leftPoint;
    public Vector2 rightPoint;
    public Vector2 tipPoint;
    public Vector2 anchorPoint;
    public WarpRegion leftWarp, rightWarp;
    /**
     * Must be set before buildMask; its size bounds the ray samples and fixes the half-size output
     * bitmap.
     */
    public Bitmap sourceImage;

    /* ---------- 构建产出 ---------- */
    public ArrayList<ArcTrack> arcs;       // 24 条
    /**
     * Parallel lists of ten entries: each guide point and the colour sampled around it.
     */
    public ArrayList<Vector2> guidePoints;
    public ArrayList<WarpRegion> guideColors;
    public ArrayList<Vector2> outline;
    public Bounds faceRect;
    public Vector2 eyeVector;
    /**
     * Read only when the guide points are placed, so it must be set before buildMask.
     */
    public boolean mirrored;
    /**
     * Distance between the two reference points, set by buildMask; every length below is a
     * multiple of it.
     */
    public float unit;

    // 0-11 原样，12-23 倒序映射到 23-12
    public int foldIndex(int i){
        // Example: 5 stays 5, 12 gives 23, 17 gives 18, 23 gives 12, so inputs 0..23 walk rays
        // 0..11 and then 23 down to 12.
        return (i>11)?(24-(i-11)):i;
    }

    public Bitmap buildMask(Context ctx) {
        /* ---------- 预计算基础量 ---------- */
        eyeVector = Vector2.subtract(rightPoint, leftPoint);   // r -> l
        float baseAngle = Vector2.angle(eyeVector);
        unit = Vector2.length(eyeVector);
        // Unit-length normal to the line between the points; used as the fallback ray direction
        // and, in buildClosedMask, as the outward shift.
        Vector2 dir = Vector2.normalize(Vector2.perpendicular(eyeVector));

        /* ---------- 创建 BitmapWarper ---------- */
        BitmapWarper warper = new BitmapWarper(sourceImage, 0.5F);
        Vector2 faceCenter = Vector2.midpoint(leftPoint, rightPoint);
        float w = 1.6f * unit, h = 1.3f * unit;
        // Example with unit 100 and midpoint (500,400): w=160, h=130, giving left 420, top
        // (int)(400-65-80.6)=254, size 160x130, so the box is centred 0.62h above the midpoint.
        faceRect = new Bounds((int)(faceCenter.x - w/2), (int)(faceCenter.y - h/2 - h*0.62f), (int)w, (int)h);
        warper.setFaceRegion(faceRect);
        // 整张图的平均亮度
        int avg = warper.averageBrightness(new Bounds(0, 0, sourceImage.getWidth(), sourceImage.getHeight()));
        // Outside 120..255 the tolerance is 50; inside, it is whatever mapRange returns for an
        // output range of 50 to 50.
        int tolerance;                              // 容忍度
        if(avg<120.0F) tolerance = 50;
        else if(avg>255.0F) tolerance = 50;
        else tolerance = (int)AgingRenderer.mapRange(avg, 120.0F, 255.0F, 50.0F, 50.0F);

        /* ---------- 24 条扇线粗筛 ---------- */
        arcs = new ArrayList<>();
        for(int i=0;i<24;++i){
            float theta0; float dirSign; int side;
            Vector2 aimP;
            if(i<12){                // 左侧起点
                dirSign=1;theta0=180;aimP=leftPoint;side='L';}
            else{                    // 右侧起点，方向相反
                dirSign=-1;theta0=0;aimP=rightPoint;side='R';}
            float aOffset = (float)Math.toRadians(-25);
            // Rays 0..11 start at baseAngle-205° and step 155/11° (about 14.1°), so ray 11 is at
            // baseAngle-50°; rays 12..23 run from baseAngle+25° down to baseAngle-130°.
            float rad = baseAngle-(float)Math.toRadians(theta0)+aOffset*dirSign
                    + (i- (i<12?0:12)) * (dirSign*(float)Math.toRadians(155)/11);
            Vector2 drawDir = Vector2.normalize(Vector2.fromAngle(rad));
            Vector2 st = Vector2.add(aimP, Vector2.scale(drawDir, unit*0.65f));
            float delta = Vector2.angle(eyeVector)- Vector2.angle(drawDir);
            // Only the extension direction is swapped for the reversed normal; st was already
            // placed along the original direction.
            if(  (side == 'L' && (delta<(Math.PI/2) && delta>0))
               ||(side == 'R' && delta>Math.PI/2)
            )drawDir = Vector2.negate(dir);
            Vector2 en = Vector2.add(st, Vector2.scale(drawDir, unit*2)); // 从起点沿方向延伸两倍单位长
            ArrayList<Vector2> pts = new ArrayList<>();
            ArrayList<WarpRegion> hits = new ArrayList<>();
            int N = 16;
            for(int k=0;k<N;++k){
                // The step is 2u/15, so sample 15 lands exactly on en and the 16 samples cover the
                // whole 2u segment.
                Vector2 p = Vector2.add(st, Vector2.scale(drawDir, unit*2f/(N-1)*k));
                pts.add(p);
                // Each colour comes from a 12x12 box centred on the sample, the same box size used
                // for the guide samples, so the two kinds of sample are comparable.
                hits.add(warper.sampleColor(new Bounds(p.x-6,p.y-6,12,12)));
            }
            ArcTrack arc = new ArcTrack(this);
            arc.end = en; arc.start = st; arc.points = pts; arc.hitColors = hits;
            // Left empty here; the pruning pass appends one flag per sample, keeping it parallel
            // to points and hitColors.
            arc.visible = new ArrayList<>();
            arcs.add(arc);
        }

        // 沿 eyeVector 方向生成 10 个引导点
        guidePoints = new ArrayList<>();
        guideColors = new ArrayList<>();
        // base does not depend on i. The points span 1.3u along eyeVector, reaching 0.15u past each
        // end of the length-u segment from leftPoint, one every 1.3u/9 (about 14.4 for unit 100).
        // They sit 0.5u to one side, or 0.25u to the other when mirrored.
        for(int i=0; i<10; i++) {
            float sideSign  = -1;          // ← 左
            float scaleFactor  = 1f;
            if(mirrored) {                   // 镜像 -> 右边
                sideSign  = 1;                  // → 右
                scaleFactor  = 0.5f;
            }
            Vector2 base = Vector2.add(
                    Vector2.add(leftPoint, Vector2.scale(dir, scaleFactor * (sideSign  * unit * 0.5f))),
                    Vector2.scale( Vector2.normalize(eyeVector), -(unit*1.3f - unit) / 2 )
            );
            float step = (unit*1.3f)/(10-1);
            Vector2 g = Vector2.add(base, Vector2.scale(Vector2.normalize(eyeVector), step * i));
            guidePoints.add(g);
            guideColors.add(warper.sampleColor(new Bounds(g.x-6, g.y-6, 12, 12)));
        }
        // All sampling is done at this point; the pruning below reads only the stored colours.
        warper.release();
        /* ---------- 粗筛算法剪枝 ---------- */
        for(int i=0;i<24;++i){
            ArcTrack arc = arcs.get(i);
            ArrayList<Vector2> pts = arc.points; ArrayList<WarpRegion> hits = arc.hitColors; ArrayList<Boolean> vis = arc.visible;
            // Stage only moves from S to H to B, or from S straight to B, and never back, so each
            // ray keeps at most one contiguous visible run.
            int stage='S';   // 'S' 检测, 'H' 穿透, 'B' 结束
            for(int k=0;k<pts.size();++k){
                WarpRegion hit = hits.get(k);
                Vector2 p = pts.get(k);
                // Leaving the image ends the ray for good, even if later samples fall inside
                // again; a coordinate equal to width or height still counts as inside.
                if(p.x<0 || p.y<0 || p.x>sourceImage.getWidth() || p.y>sourceImage.getHeight()) stage='B';
                boolean ok;
                if(stage=='S'){ // 第一阶段 : 基于最近引导点
                    // 检索最近的引导点
                    float md=-1; int m=0;
                    for(int j=0;j<guidePoints.size();j++){
                        float dst = Vector2.distance(p, guidePoints.get(j));
                        // md=-1 marks that no distance has been seen yet; because the comparison
                        // is strict, a tie keeps the earlier guide point.
                        if(md==-1 || dst <md){md=dst;m=j;}
                    }
                    WarpRegion gr = guideColors.get(m);
                    // A ray's first visible point is its first sample darker than its nearest
                    // guide sample by more than tolerance.
                    int darkening = (gr.red+gr.green+gr.blue)/3 - (hit.red+hit.green+hit.blue)/3;
                    if(darkening > tolerance) {stage='H'; ok=true;}
                    else ok=false;
                }else if(stage=='H') { // 第二阶段 ： 穿透阶段
                    // 第二阶段：基于穿透前 可见点均值
                    int sum0=hit.red,sum1=hit.green,sum2=hit.blue,cnt=1;
                    for(int t=0;t<k;++t) if(vis.get(t)){
                        WarpRegion h2 = hits.get(t);
                        sum0+=h2.red; sum1+=h2.green; sum2+=h2.blue; cnt++;
                    }
                    WarpRegion mean = new WarpRegion();
                    mean.red = sum0/cnt; mean.green = sum1/cnt; mean.blue = sum2/cnt;

                    ok = Math.abs(hit.red-mean.red)<100 && Math.abs(hit.green-mean.green)<100 && Math.abs(hit.blue-mean.blue)<100;
                    if(!ok) stage='B';
                }else ok=false; // 第三阶段 : 无须检测
                vis.add(ok);
            }
        }
        // Runs only after every ray has its full list of visible flags.
        smoothRuns();

        /* ---------- 收集 outline 轮廓 ---------- */
        outline = new ArrayList<>();
        // Inner ends come first (left rays in order, then right rays reversed), then outer ends in
        // the opposite order. If every ray has a visible sample, there are 48 points and entries i
        // and 47-i come from the same ray.
        for(int i=0;i<12;++i){
            ArcTrack arc=arcs.get(i); ArrayList<Boolean> vis=arc.visible; ArrayList<Vector2> pts=arc.points;
            for(int k=0;k<pts.size();++k) if(vis.get(k)){outline.add(pts.get(k));break;}
        }
        for(int i=23;i>=12;--i){
            ArcTrack arc=arcs.get(i); ArrayList<Boolean> vis=arc.visible; ArrayList<Vector2> pts=arc.points;
            for(int k=0;k<pts.size();++k) if(vis.get(k)){outline.add(pts.get(k));break;}
        }
        for(int i=12;i<24;++i){
            ArcTrack arc=arcs.get(i); ArrayList<Boolean> vis=arc.visible; ArrayList<Vector2> pts=arc.points;
            for(int k=pts.size()-1;k>=0;--k) if(vis.get(k)){outline.add(pts.get(k));break;}
        }
        for(int i=11;i>=0;--i){
            ArcTrack arc=arcs.get(i); ArrayList<Boolean> vis=arc.visible; ArrayList<Vector2> pts=arc.points;
            for(int k=pts.size()-1;k>=0;--k) if(vis.get(k)){outline.add(pts.get(k));break;}
        }

        return drawMask(ctx);
    }

    public void smoothRuns(){
        /* 收集全局统计 */
        ArrayList<Integer> cnt = new ArrayList<>();
        ArrayList<Integer> first = new ArrayList<>();
        for(int i=0; i<24; ++i){
            ArcTrack arc = arcs.get(i);
            ArrayList<Vector2> pts   = arc.points;
            ArrayList<Boolean> vis = arc.visible;
            int startIdx=-1, total=0;
            for(int k=0; k<pts.size(); ++k)
                if(vis.get(k)){ total++; if(startIdx==-1) startIdx=k;}
            cnt.add(total); first.add(startIdx);
        }
        /* 对第 2–23 条线做修补 */
        for(int idx0=0; idx0<24; ++idx0){
            int idx=foldIndex(idx0);
            ArrayList<Boolean> vis = arcs.get(idx).visible;
            // The two ends of the folded order lack a neighbour on one side.
            if(idx0<=0||idx0>=23) continue;                    // 头尾不处理
            int pidx=foldIndex(idx0-1), nidx=foldIndex(idx0+1);
            int p=first.get(pidx), s=first.get(idx), n=first.get(nidx);

            // Example: neighbours first at 3 and 4 and this ray at 9: |4-3|=1<2 and |3-9|=6>2, so
            // with neighbour counts 5 and 6 (average 5) the run becomes samples 3..7.
            if(Math.abs(n-p)<2 && Math.abs((n+p)/2-s)>2){
                int avg=(cnt.get(pidx)+cnt.get(nidx))/2;
                for(int k=0;k<vis.size();k++)
                    vis.set(k, k>=p&& k<p+avg);
            }
        }
    }

    public Bitmap drawMask(Context ctx) {
        // Half size matches the 0.5 scale applied to each outline point below.
        int w = (int) (sourceImage.getWidth()*0.5F);
        int h = (int) (sourceImage.getHeight()*0.5F);
        Bitmap cm = Bitmap.createBitmap(w, h,
                Bitmap.Config.ARGB_8888);
        Canvas pc = new Canvas(cm);
        pc.save();
        int len = outline.size();
        Paint p = new Paint();
        p.setFilterBitmap(true);
        p.setColor(0xFFFFFFFF);
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setAntiAlias(true);
        // 路径构建
        Path pt = new Path();
        // With even-odd fill, areas the path wraps an even number of times stay unfilled, so where
        // the outline crosses itself those parts are left empty.
        pt.setFillType(Path.FillType.EVEN_ODD);
        // 遍历点位置
        Vector2 op;
        for(int i=0; i<len; i++){
            op = outline.get(i);
            if(i==0) pt.moveTo(
                    op.x*0.5F, op.y*0.5F);
            else pt.lineTo(
                    op.x*0.5F, op.y*0.5F);
        }
        pt.close();
        pc.drawPath(pt,p);
        // 以正片叠底方式叠加云纹理
        p.setXfermode(new PorterDuffXfermode(
                PorterDuff.Mode.MULTIPLY));
        Bitmap cloud = BitmapFactory.decodeResource(
                ctx.getResources(), R.drawable.cloud);
        // MULTIPLY gives alpha Sa*Da and colour Sc*Dc, so the texture shows only where the white
        // fill was drawn; every other pixel stays transparent.
        pc.drawBitmap(cloud, null, new Rect(0,0,w,h), p);
        pc.restore();
        // Recycled only after drawing, because drawBitmap reads it.
        cloud.recycle();
        return cm;
    }


    // 将轮廓外移闭合后重新绘制
    public Bitmap buildClosedMask(Context ctx) {
        // buildMask must run first to set eyeVector and unit. At least two outline points are
        // needed because midTail-1 is read. An empty outline returns a blank bitmap at half source
        // size, the size drawMask gives.
        int outlineLength = outline.size();
        if(outlineLength==0){
            return Bitmap.createBitmap(
                    (int) (sourceImage.getWidth()*0.5F), (int) (sourceImage.getHeight()*0.5F),
                    Bitmap.Config.ARGB_8888);
        }
        // 构建
        Vector2 dir = Vector2.normalize(Vector2.perpendicular(
                Vector2.subtract(rightPoint, leftPoint)
        ));
        float baseAngle = Vector2.angle(eyeVector);
        // 获取 末层
        Vector2 outTail = outline.get(outlineLength-1);
        // Each shifted copy lies 2u from its source along the same normal as the rays' fallback
        // direction.
        Vector2 driftTail = Vector2.add(
                outTail,Vector2.scale(dir,unit*2) // 外挪
        );
        // 获取 首层
        Vector2 outHead = outline.get(0);
        Vector2 driftHead = Vector2.add(
                outHead, Vector2.scale(dir,unit*2)
        );
        // 首尾连线角度
        float endsAngle = (float)Math.toDegrees(
                Vector2.angle(Vector2.subtract(outHead, outTail))-baseAngle);
        // 中间
        int midTail = outlineLength/2;
        // Two neighbouring points at the middle of the list are read; with 48 points these are
        // entries 24 and 23.
        Vector2 coreA = outline.get(midTail), outMidTail = Vector2.add(
                coreA, Vector2.scale(dir, unit*2)
        );
        Vector2 coreB = outline.get(midTail-1), outMidHead = Vector2.add(
                coreB, Vector2.scale(dir, unit*2)
        );
        float middleAngle = (float)Math.toDegrees(
                Vector2.angle(Vector2.subtract(coreB, coreA))-baseAngle);

        /* 裁决 */
        if(endsAngle<30) {
            // 重叠校正 耦合外移位置
            outline.add(driftTail);
            // The tail copy is appended, so the size grows by one before the middle indices are
            // taken below.
            outline.set(0, driftHead);
        }
        //  中间首尾 整合
        if(middleAngle>160 || middleAngle<0) {
            // The index comes from the new size. Example: 47 points give midTail 23, but after the
            // append midCore is 24, so the shifted pair is written one place later.
            int midCore = outline.size()/2;
            outline.set(midCore, outMidTail);
            outline.set(midCore-1, outMidHead);
        }
        //  后半段按前半段对应点依次外移
        int size = outline.size();
        Vector2 pt1,pt2,moved;
        // j always stays in the second half, so every pt1 read is unchanged and each second-half
        // point is rebuilt from its mirror partner in the first half; for an odd size the middle
        // entry is left as it is.
        for(int i=0; i<size/2; i++) {
            int j = size-1-i;
            pt1 = outline.get(i);
            pt2 = outline.get(j);
            moved = Vector2.add(
                    pt1, Vector2.scale(Vector2.normalize(
                    !Vector2.isSame(pt1,pt2)?
                            Vector2.subtract(pt2,pt1):Vector2.subtract(pt2,Vector2.midpoint(leftPoint,rightPoint)))
                    ,unit*2));
            outline.set(j,moved);
        }
        return drawMask(ctx);
    }
}
