/*
 * Holds one annotation shape with its type, color, points and optional text, and draws it onto a
 * Canvas. renderIn chooses how to draw from graType and the points: a rectangle or oval from the
 * first two points, a smoothed path, a closed chain of cloud arcs, or wrapped text at the first
 * point. isValid reports whether there are enough points to draw, and copy duplicates the record
 * for reuse. Cloud arcs are built by three private helpers: ArcCenterPoint finds a center, angle
 * measures directions from it, and drawCloudArc turns these into a drawArc call.
 */
package com.gardevik.cloudtplus.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;

import java.util.ArrayList;

/**
 * 记录绘图过程，用于渲染使用
 *
 */
public class GraphBean {
    /**
     * 点的类型
     */
    public enum GraType {
        /**
         * GraNone has no drawing, and isValid rejects it.
         */
        GraNone, GraRect, GraEllipse, GraFreeLine, GraCloudLine, GraText,
    }

    /**
     * ARGB color applied to both the stroke paint and the text paint at each render.
     */
    public int color;
    // 点的描述，用于文字批注
    public String str;
    //记录所有的点
    public ArrayList<PointF> points = new ArrayList<PointF>();
    public GraType graType = GraType.GraNone;
    /**
     * Stroke paint for shapes and lines; tp is the fill paint used only for text.
     */
    Paint paint;
    TextPaint tp;
    private Context mContext;

    public GraphBean(Context context) {
        mContext = context;
        // Stroke width is 20px regardless of screen density.
        paint = new Paint();
        paint.setStrokeWidth(20f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);       //进行抗锯齿处理

        // 文字画笔
        tp = new TextPaint();
        // 32 scaled by display density, so 64px at density 2.
        tp.setTextSize(32f * mContext.getResources().getDisplayMetrics().density);
        tp.setStyle(Paint.Style.FILL);
    }

    public void setTextSize(float textSize) {
    }

    /**
     * 画出所描绘的图形
     *
     * @param canvas 画布
     */
    public void renderIn(Canvas canvas) {
        // Color is reapplied on every render, so changing the color field affects the next draw.
        paint.setColor(color);

        switch (graType) {
            // 矩形
            case GraRect: {
                // Points 0 and 1 are opposite corners; later points are ignored.
                if (points.size() > 1) {
                    canvas.drawRect(points.get(0).x, points.get(0).y, points.get(1).x,
                            points.get(1).y,
                            paint);
                }
            }
            break;
            case GraEllipse: {
                // 椭圆形
                if (points.size() > 1) {
                    // The oval fills the box given by the first two points.
                    canvas.drawOval(new RectF(points.get(0).x, points.get(0).y, points.get(1).x,
                            points.get(1).y), paint);
                }
            }
            break;
            case GraFreeLine: {
                // 自由曲线
                if (points.size() > 1) {
                    // Each segment uses the previous point as control and ends at the midpoint
                    // toward the next point. The path therefore stops at the midpoint of the last
                    // two points.
                    PointF fromPointF = points.get(0);
                    Path path = new Path();
                    path.moveTo(fromPointF.x, fromPointF.y);
                    for (int j = 1; j < points.size(); ++j) {
                        PointF temp = points.get(j);
                        path.quadTo(fromPointF.x, fromPointF.y, (fromPointF.x + temp.x) / 2,
                                (fromPointF.y + temp.y) / 2);
                        fromPointF = temp;
                    }
                    canvas.drawPath(path, paint);
                }
            }
            break;
            case GraCloudLine: {
                // 云线
                if (points.size() > 1) {
                    // The first point is kept so the chain can close back to it.
                    PointF fromPointF = points.get(0);
                    PointF firstPointF = fromPointF;
                    for (int j = 1; j < points.size(); ++j) {
                        PointF temp = points.get(j);
                        // Points closer than 50px to the last kept point are skipped, so arcs are
                        // at least 50px apart.
                        if (distance(fromPointF, temp) < 50) {
                            continue;
                        }
                        drawCloudArc(canvas, paint, fromPointF, temp);
                        fromPointF = temp;
                    }
                    // Closes the outline with an arc from the last kept point back to the first.
                    drawCloudArc(canvas, paint, fromPointF, firstPointF);
                }
            }
            break;
            case GraText: {
                // 文字
                this.tp.setColor(color);
                paint.setColor(color);
                // Assumes at least one point and non-null text. The text's baseline starts at the
                // first point.
                PointF p1 = points.get(0);

                //计算文字所占用的宽度和高度
                Rect bounds = new Rect();
                // The width is measured unwrapped and then split across as many lines as needed.
                tp.getTextBounds(str, 0, str.length(), bounds);
                int textWidth = bounds.width();
                int textHeight = bounds.height();

                //计算可以写下几行文字
                int screenWidth = canvas.getWidth();
                // At least one pixel, so text placed within 50px of the right edge still wraps.
                int rightSpace = Math.max(1, (int) (screenWidth - p1.x -50));
                // Lines = ceil(width / space) when the text is too wide. Example: width 500, space
                // 200 gives 2 with a remainder of 100, so 3 lines.
                int lineNum = 1;
                if(textWidth > rightSpace)
                {
                    lineNum = textWidth / rightSpace;
                    if(textWidth % rightSpace != 0)
                    {
                        ++lineNum;
                    }
                    // No more lines than characters, so each line holds at least one.
                    lineNum = Math.min(lineNum, str.length());
                }

                //循环写入，最后一行包含剩余的全部文字
                int onLineTextCount = str.length() / lineNum;
                // Each line takes length/lines characters, and the last takes the rest. A
                // 10-character string on 3 lines splits 3, 3, 4, with lines spaced textHeight +
                // 12px apart.
                for(int i = 0; i < lineNum; ++i)
                {
                    int end = (i == lineNum - 1) ? str.length() : i * onLineTextCount + onLineTextCount;
                    String tempStr = str.substring(i * onLineTextCount, end);
                    canvas.drawText(tempStr, p1.x, p1.y + (textHeight + 12) * i, tp);
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * 判断对象的有效性
     *
     * @return 返回对象是否有有效的数据
     */
    public boolean isValid() {
        // Text needs one point, GraNone is never valid, and every other type needs more than one.
        boolean rv = false;
        switch (graType) {
            case GraNone:
                break;
            case GraText: {
                if (points.size() > 0)
                    rv = true;
            }
            break;
            case GraRect:
            case GraEllipse: {
                if (points.size() > 1)
                    rv = true;
            }
            break;
            default: {
                if (points.size() > 1)
                    rv = true;
            }
            break;
        }
        return rv;
    }

    /**
     * 复制一个新的对象
     *
     * @return 新对象
     */
    public GraphBean copy() {
        // The copy shares the same PointF objects.
        GraphBean rv = new GraphBean(mContext);
        // The copy gets its own new Paint objects and list but keeps the same context.
        rv.graType = this.graType;
        rv.color = this.color;
        rv.str = this.str;
        for (PointF point : points) {
            rv.points.add(point);
        }
        return rv;
    }

    /**
     * 画一段直接连接起来的矩形圆弧
     *
     * @param canvas  要画到画布对象
     * @param fromPt  开始位置
     * @param toPt    结束位置
     */
    private void drawCloudArc(Canvas canvas, Paint _paint, PointF fromPt, PointF toPt) {

        // The radius is the center's distance to the start point, and the arc's bounding square is
        // centered on that center.
        PointF centerPt = ArcCenterPoint(fromPt, toPt);
        float dis = distance(centerPt, fromPt);

        // Start and end directions come from angle() measured against a point 100px left of the
        // center, then shifted by 180 to match drawArc's angle convention.
        float a1 = 180 - angle(centerPt, fromPt, new PointF(centerPt.x - 100, centerPt.y));
        float a2 = angle(centerPt, new PointF(centerPt.x - 100, centerPt.y), toPt) - 180;

        float left = centerPt.x - dis;
        float top = centerPt.y - dis;
        float right = centerPt.x + dis;
        float bottom = centerPt.y + dis;

        RectF cirlce = new RectF();
        cirlce.left = left;
        cirlce.top = top;

        cirlce.right = right;
        cirlce.bottom = bottom;

        // 象限调整为角度方向
        if (a1 < 0) {
            // Negative angles are brought up by 360. If the end is still before the start it gets
            // another 360, so the sweep a2 - a1 is never negative.
            a1 += 360;
        }
        if (a2 < 0) {
            a2 += 360;
        }
        if (a2 < a1) {
            a2 += 360;
        }
        canvas.drawArc(cirlce, a1, a2 - a1, false, _paint);
    }

    /**
     * 求两点间距离
     */
    private float distance(PointF p1, PointF p2) {
        // Plain Euclidean distance. It is also the 50px threshold test in the cloud loop.
        float x = p2.x - p1.x;
        float y = p2.y - p1.y;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * 求连接两点的圆弧的圆心
     */
    private PointF ArcCenterPoint(PointF P1, PointF P2) {

        // With nearly equal x the rotation step is skipped. The center goes to the midpoint y,
        // shifted sideways by 0.4 times dy. Example: (0,0) to (0,100) gives (-40, 50).
        if (Math.abs(P1.x - P2.x) < 0.00000001) {
            PointF center = new PointF();

            center.x = P1.x - (P2.y - P1.y) * 0.4f;

            center.y = (P2.y + P1.y)/2;

            return center;
        }


        // Builds a frame with P1 as origin, rotated by angle() applied to P2 and the point level
        // with P1 below or above it.
        Matrix m = new Matrix();
        m.reset();
        m.preTranslate(P1.x, P1.y);
        m.preRotate(angle(P1, new PointF(P2.x, P1.y), P2));

        Matrix im = new Matrix();
        m.invert(im);
        // P2 is mapped into that local frame with the inverse matrix.
        float[] pts = new float[]{P2.x, P2.y};
        im.mapPoints(pts);
        PointF p5 = new PointF();
        // In the local frame the center is at half the mapped x along the axis and 0.4 times the
        // mapped x across it. It is then mapped back to canvas coordinates.
        p5.set((float) (pts[0] / 2.), 0.4f*pts[0]);
        float[] pts2 = new float[]{p5.x, p5.y};
        m.mapPoints(pts2);

        PointF cp = new PointF();
        cp.set(pts2[0], pts2[1]);
        return cp;
    }

    /**
     * 求线段间角度的大小
     *
     * @param A,O,G 指向的三个点坐标
     * @return 角度的大小 , 值域为[0, 360]
     */
    private float angle(PointF A, PointF O, PointF G) {
        // 向量OA 
        float oX = A.x - O.x;
        // Takes the vector from O to A and the vector from A to G. The cosine of the angle between
        // them comes from their dot product over the product of their lengths.
        float oY = A.y - O.y;
        // 向量OB 
        float AX = G.x - A.x;
        float AY = G.y - A.y;
        // 点积运算 
        float cosfi = oX * AX + oY * AY;
        // A zero-length vector gives no direction, so the early return of 0 avoids dividing by
        // zero.
        float norm = (float) (Math.sqrt(oX * oX + oY * oY) * Math.sqrt(AX * AX + AY * AY));
        if (norm < 0.00000001) {
            return 0;  // 两个线段重合或者有一个为点,角度为0
        }
        cosfi = cosfi / norm;
        // Math.acos yields fi in [0, pi].
        float fi = (float) Math.acos(cosfi);
        // fi范围是:(0, pi)
        //点(pointA)在线段手(pO)外,fi的范围为(0, pi/2)
        //点(pointA)在线段手(pO)内,fi的范围为(pi/2, pi)
        float det = (O.x - A.x) * (G.y - A.y) - (G.x - A.x) * (O.y - A.y);
        double result;
        // det范围是:(-inf, +inf)
        if (det < 0) {
            //oAB的外角
            result = Math.PI + fi;
        } else {
            //fi , fi不变
            result = Math.PI - fi;
        }

        // The sign of the cross-product det picks pi + fi or pi - fi, and the result is converted
        // to degrees in [0, 360]. Example: fi = pi/2 with det >= 0 gives 90.
        return (float) (result * 180 / Math.PI);
    }
}
