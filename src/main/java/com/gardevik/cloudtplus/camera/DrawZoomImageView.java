/*
 * Shows one bitmap and lets the user either pan and pinch-zoom it or draw shapes and place text on
 * it, depending on the static type and flag strings. One Matrix maps image pixels to view pixels,
 * and drawing touches are mapped back through its inverse, so shapes are stored in image
 * coordinates. Committed shapes sit on an undo stack and popped ones on a redo stack. Each frame
 * repaints them all into a transparent overlay the size of the image, which is drawn over the
 * image with the same matrix. setImageBitmap must come before drawing, zooming, rotating or
 * exporting, since those read these bitmaps.
 */
package com.gardevik.cloudtplus.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.gardevik.cloudt.countapp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Description：功能 1、可以画图形；2、可以放大/缩小拖动
 */
public class DrawZoomImageView extends View {
    private final static String TAG="DrawZoomImageView";
    private Bitmap imageBitmap;    //将要展示的图片
    private int mBackgroundColor=0xFF314055; //设置imageview默认的背景色
    /**
     * Maps image pixels to view pixels. initMatrix resets it, and after that only dragging,
     * zooming and rotate change it.
     */
    private  Matrix matrix ;    //这个矩阵用来控制图片如何展示在imageview上，图片本身不变

    private final int MAX_UNDO_SIZE=50;

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM =2;
    /**
     * Gesture state for moveorzoom. It becomes DRAG when one finger goes down and ZOOM when a
     * second finger lands more than 10 px away. It returns to NONE when any finger lifts.
     */
    private int mode=NONE ;
    private PointF startPoint = new  PointF();   //拖动时起始点
    private   PointF middlePoint=new PointF();   //缩放时的中点
    private float oldDist;             //缩放时两指起始距离

    private GraphBean mGraphBean; //画图形使用
    /**
     * Both strings are static, so the chosen shape and mode are shared by every instance of this
     * view.
     */
    public static String flag = "";  //图形类型：__record_rect、oval、free、cloudline
    public static String type = "";   //操作类型：moveorzoom 移动缩放，__record_text 添加文字，其余为画图形
    public int textX ;
    public int textY ;
    /**
     * Committed shapes, oldest first; undo takes the last element. The list is public, so callers
     * can read or change it directly.
     */
    public ArrayList<GraphBean> mUndoGraeleArray=new ArrayList<GraphBean>();  //撤销的队列
    private ArrayList<GraphBean> mRedoGraeleArray=new ArrayList<GraphBean>();  //取消撤销的动作
    private int mColor;//设置画笔的颜色
    private Canvas mCanvas;//画画使用
    /**
     * Overlay sized to the image, reached through mCanvas, that receives every shape render.
     */
    private Bitmap transparentBitmap; //一个全透的bitmap，用来放所有的画图操作。

    public DrawZoomImageView(Context context,AttributeSet attrs) {
        super(context,attrs);
        init();
    }


    /**
     * Red is the starting pen colour. mGraphBean is the single in-progress shape, reused for every
     * stroke.
     */
    private void init() {
        mColor=Color.RED; //默认先为红色
        matrix=new Matrix();
        mGraphBean=new GraphBean(getContext());

    }

    /**
     * 撤销一个画图动作
     */
    public void undo(){

        // Moves the newest shape onto the top of the redo stack, then reports the new counts and
        // repaints. An empty stack does nothing.
        if(mUndoGraeleArray.size()>0){
            mRedoGraeleArray.add(mUndoGraeleArray.get(mUndoGraeleArray.size()-1));
            mUndoGraeleArray.remove(mUndoGraeleArray.size()-1);
            dispatchDoActionStateChange();
            invalidate();
        }
    }


    /**
     * 取消撤销
     */
    public void redo(){
        // Mirror of undo: pops the newest redo entry back onto the undo stack.
        if(mRedoGraeleArray.size()>0){
            mUndoGraeleArray.add(mRedoGraeleArray.get(mRedoGraeleArray.size()-1));
            mRedoGraeleArray.remove(mRedoGraeleArray.size()-1);
            dispatchDoActionStateChange();
            invalidate();
        }
    }



    /**
     * 设置画笔的颜色
     * @param color
     */
    public void setTyColor(int color){
        mColor=color;


    }

    /**
     * 获取经过编辑添加的图片，这里返回的是获取了一个内存中的一个新對象；原图与画板随后被回收
     * @return
     */
    public Bitmap getImageBitmap(){
        // Builds the export at the image's own resolution with identity matrices, so view zoom and
        // rotation are not applied. The overlay is cleared first, then every committed shape and
        // the in-progress one are rendered into it.
        Bitmap bitmap= Bitmap.createBitmap(imageBitmap.getWidth(),imageBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(bitmap);

        if(mCanvas!=null){
            transparentBitmap.eraseColor(Color.TRANSPARENT);
        }
        for(GraphBean grabean:mUndoGraeleArray){   //获取所有绘制的内容
            grabean.renderIn(mCanvas);
        }
        mGraphBean.renderIn(mCanvas);
        canvas.drawBitmap(imageBitmap,new Matrix(),null);
        canvas.drawBitmap(transparentBitmap,new Matrix(),null);

        // Both source bitmaps are recycled after export. From then on, onDraw's isRecycled checks
        // skip painting until setImageBitmap is called again.
        if(imageBitmap!=null&&!imageBitmap.isRecycled()){
            imageBitmap.recycle();
        }
        if(transparentBitmap!=null&&!transparentBitmap.isRecycled()){
            transparentBitmap.recycle();
        }
        return bitmap;
    }

    public void setImageBitmap(Bitmap bitmap){
        if(bitmap!=null){
            // Works on a mutable ARGB_8888 copy. It then makes onDraw refit the matrix and sizes a
            // fresh overlay to the copy; a null bitmap is ignored.
            imageBitmap=bitmap.copy(Bitmap.Config.ARGB_8888,true);
            isMatrixInited=false;
            initTransparentBitmap();
            invalidate();
        }

    }

    /**
     * 添加一个图形
     * @param graphBean
     */
    public void addGraphBean(GraphBean graphBean){
        // Unlike touch_up, this keeps the redo stack intact.
        mUndoGraeleArray.add(graphBean);
        invalidate();
        dispatchDoActionStateChange();
    }

    //dip 转化成 px
    private float dip2px(float Dpi){
        // Example: at density 3.0, 18 dip gives 54 px.
        return Dpi * getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * Draws the current date in white at the bottom-right corner, 4 px in from both edges. The
     * text shrinks until it fits within half the bitmap width minus 4 px.
     */
    private void drawWatermark(Bitmap bitmap){
        Paint paint=new Paint();
        int Dpi=18;
        String text= new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        float waterMarkTextSize =dip2px(Dpi);
        paint.setTextSize(waterMarkTextSize);
        Canvas canvas=new Canvas(bitmap);
        float textWidth=paint.measureText(text);
        int markPercent=2;
        int maxMarkWidth=bitmap.getWidth()/markPercent ;
        // Inside the loop, the size is set to the decremented dip count used directly as pixels,
        // not converted through dip2px.
        while(maxMarkWidth - 4 < textWidth){
            Dpi--;
            paint.setTextSize(Dpi);
            textWidth=paint.measureText(text);
        }
        paint.setColor(Color.WHITE);

        canvas.drawText(text, bitmap.getWidth() - textWidth -4, bitmap.getHeight() - 4, paint);//画在右下角
        canvas.setBitmap(null);
    }


    private boolean isMatrixInited=false;
    /**
     * Returns early while the view has no width, leaving isMatrixInited false so onDraw tries
     * again on the next frame.
     */
    private void initMatrix(){
        if(imageBitmap==null||getWidth()<=0){
            return;
        }
        isMatrixInited=true;
        matrix.reset();
        int imageW=imageBitmap.getWidth();
        int imageH=imageBitmap.getHeight();
        /**设置图片的最初展示位置，如果图片比较小肯定是居中展示，如果图片比较大那就以完整展示为首要条件**/
        if(imageW<=getWidth()&&imageH<=getHeight()){
            float disX=(getWidth()-imageW)/2f;
            float disY=(getHeight()-imageH)/2f;
            matrix.postTranslate(disX, disY);
        }else{
            // Example: view 1080x1920, image 4000x3000. The ratio 3.70 exceeds 1.56, so scale =
            // 0.27, the image shows as 1080x810 and disY = (1920-810)/2 = 555.
            if((imageW*1.0/getWidth())>(imageH*1.0/getHeight())){  //横向铺满，上下居中
                float scale=getWidth()/(imageW*1.0f);
                matrix.postScale(scale, scale); //缩放图片
                float disX=0;
                float disY=(getHeight()-imageH*scale)/2f;
                matrix.postTranslate(disX, disY);
            }else{
                float scale=getHeight()/(imageH*1.0f);
                matrix.postScale(scale, scale); //缩放图片
                float disX=(getWidth()-imageW*scale)/2f;
                float disY=0;
                matrix.postTranslate(disX, disY);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In moveorzoom mode touches never reach the shapes. Masking the action lets
        // ACTION_POINTER_DOWN and ACTION_POINTER_UP through for a second finger.
        if("moveorzoom".equals(type)){
            int action = event.getAction()&MotionEvent.ACTION_MASK;
            switch(action){
                case MotionEvent.ACTION_DOWN:
                    // savedMatrix is the base each move is applied to, so a drag is measured from
                    // the finger-down point rather than added up per event.
                    savedMatrix.set(matrix);
                    startPoint.set(event.getX(), event.getY());
                    mode=DRAG;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN: //两个手指按下
                    oldDist=spacing(event);
                    // The 10 px floor keeps the later newDist/oldDist ratio from dividing by a
                    // near-zero distance.
                    if(oldDist>10f){
                        savedMatrix.set(matrix);
                        midPoint(middlePoint, event);
                        mode=ZOOM;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    mode=NONE;
                    break;
                case MotionEvent.ACTION_UP:

                    mode=NONE;
                    break;
                case MotionEvent.ACTION_MOVE:

                    if(mode==DRAG){
                        float disX=event.getX()-startPoint.x;
                        float disY=event.getY()-startPoint.y;
                        imageMove(disX,disY);
                    }else if(mode==ZOOM){
                        float newDist=spacing(event);
                        if(newDist>10f){
                            // Saving the matrix after each step makes scale an incremental ratio.
                            // For example, fingers moving 200, then 220, then 242 px apart apply
                            // 1.1 twice.
                            float scale=(newDist/oldDist);
                            imageZoom(scale);
                            oldDist=newDist;
                            savedMatrix.set(matrix);
                        }
                    }
                    break;
            }
            invalidate();
            return true;
        }else if("__record_text".equals(type)){
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:

                    break;
                case MotionEvent.ACTION_UP:
                    float x = event.getX();
                    float y = event.getY();
                    // The lift point is mapped back into image pixels, so the text lands on the
                    // same spot at any zoom. The context must be an Activity, which receives the
                    // result for request code 1001.
                    Matrix inverse = new Matrix();
                    float[] fs = {x,y};
                    matrix.invert(inverse);
                    inverse.mapPoints(fs);
                    textX = (int) fs[0];
                    textY = (int) fs[1];
                    Intent intent = new Intent(getContext(), InputTextActivity.class);
                    ((Activity)getContext()).startActivityForResult(intent, 1001);

                    break;

                default:

                    break;
            }
            return true;
        }else{
            // Drawing modes map every touch into image coordinates before touch_start, touch_move
            // or touch_up, which keeps shapes aligned with the picture. getAction is not masked
            // here, so secondary-pointer events fall to the default branch.
            float x = event.getX();
            float y = event.getY();

            Matrix inverse = new Matrix();
            float[] fs = {x,y};
            matrix.invert(inverse);
            //逆向矩阵进行变换
            inverse.mapPoints(fs);
            x= fs[0];
            y= fs[1];

            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    touch_start(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    touch_up();
                    invalidate();
                    break;

                default:

                    break;
            }

        }
        return true;
    }


    /**
     * 计算两点之间的距离
     * @param event
     * @return
     */
    private float spacing(MotionEvent event) {
        // Euclidean distance, in view pixels, between pointer 0 and pointer 1.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
    /**
     * 计算两点的中点
     * @param point
     * @param event
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x/2, y/2);
    }
    /**
     * Resets the in-progress shape to the down point and takes its type from flag; an unrecognised
     * flag keeps the previous type. The pen colour is captured here, so changing it mid-stroke
     * leaves this shape unchanged.
     */
    private  void touch_start(float x, float y) {
        PointF pointf = new PointF();
        pointf.x = x;
        pointf.y = y;
        mGraphBean.points.clear();
        mGraphBean.points.add(pointf);
        if("__record_rect".equals(flag)){
            mGraphBean.graType= GraphBean.GraType.GraRect;

        }
        if("oval".equals(flag)){
            mGraphBean.graType= GraphBean.GraType.GraEllipse;
        }
        if("free".equals(flag)){
            mGraphBean.graType= GraphBean.GraType.GraFreeLine;    //用户任意画
        }
        if("cloudline".equals(flag)){
            mGraphBean.graType= GraphBean.GraType.GraCloudLine;    //画云线
        }
        mGraphBean.color=mColor;
    }
    private  void touch_move(float x, float y) {

        PointF point = new PointF();
        point.x = x;
        point.y = y;

        // Rectangles and ellipses keep just two points: the anchor and the latest finger position.
        // Freehand and cloud lines append every move.
        if(mGraphBean.graType== GraphBean.GraType.GraRect||mGraphBean.graType== GraphBean.GraType.GraEllipse){
                    if(mGraphBean.points.size()<2){
                        mGraphBean.points.add(point);
                    }else{
                        mGraphBean.points.set(1, point);
                    }
        }else{
            mGraphBean.points.add(point);
        }
    }

    private  void touch_up() {

        // Only a valid shape is committed. It is stored as a copy because mGraphBean is reused,
        // and a new shape clears the redo history. The points are cleared either way, so the
        // preview disappears.
        if(mGraphBean.isValid()){
            mUndoGraeleArray.add(mGraphBean.copy());
            mRedoGraeleArray.clear();
        dispatchDoActionStateChange();
        }
        mGraphBean.points.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(isMatrixInited==false){
            initMatrix();
        }
        // The overlay is wiped and every committed shape plus the preview is repainted each frame.
        // Because of this, undo and redo need only change the lists and invalidate.
        if(mCanvas!=null&&transparentBitmap!=null&&!transparentBitmap.isRecycled()){ //处理画板的东西,需要注意，前面应该有个setImageBitmap
            transparentBitmap.eraseColor(Color.TRANSPARENT);
            for(GraphBean grabean:mUndoGraeleArray){   //获取所有绘制的内容
                grabean.renderIn(mCanvas);
            }
            mGraphBean.renderIn(mCanvas);
        }

        if(transparentBitmap!=null&&!transparentBitmap.isRecycled()&&imageBitmap!=null&&!imageBitmap.isRecycled()){
            canvas.drawColor(mBackgroundColor);//先设置背景色
            // Image and overlay share the matrix, so shapes stored in image pixels follow pan,
            // zoom and rotation.
            canvas.drawBitmap(imageBitmap, matrix, null);  //显示图片
            canvas.drawBitmap(transparentBitmap,matrix,null);  //显示画图
        }


    }

    /**
     * Overlay matches the image size exactly, so shape coordinates in image pixels need no extra
     * mapping.
     */
    private void initTransparentBitmap(){
        if(imageBitmap!=null){
            transparentBitmap=Bitmap.createBitmap(imageBitmap.getWidth(), imageBitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            mCanvas=new Canvas(transparentBitmap);
        }
    }

    public int getTyColor() {
        return mColor;
    }
    /**
     * Base matrix for the current gesture; rotate also starts from it.
     */
    private Matrix savedMatrix=new Matrix();
    /**
     * 旋转图片
     */
    public void rotate(){
        // Rotation is refused with a toast while shapes exist. Pending redo entries are dropped
        // and the listener is told.
        if(mUndoGraeleArray.size()>0){
            Toast.makeText(getContext(),getContext().getResources().getString(R.string.mda26c65288cb5d0c55b872acf71cbd8a),Toast.LENGTH_SHORT).show();
            return;
        }
        if(mRedoGraeleArray.size()>0){
            mRedoGraeleArray.clear();
            dispatchDoActionStateChange();
        }
        // Rotates 90 degrees about the view origin, then rescales so the rotated bounds fill the
        // view's width or height. Example: a 1080x810 image in a 1080x1920 view becomes 810x1080.
        // Since 0.75 >= 0.5625, scale = 1080/810 = 1.33, giving 1080x1440, which
        // calculateFitMoveDistance then centres.
        matrix.set(savedMatrix);
        matrix.postRotate(90);

        RectF result = new RectF();
        boolean b = matrix.mapRect(result, new RectF(0, 0, imageBitmap.getWidth(), imageBitmap.getHeight()));
        if(b){
            float w = result.width();
            float h = result.height();

            if(w/h>=(float)getWidth()/getHeight()){//放到宽度等于屏幕宽
                float scale = getWidth()/w;

                matrix.postScale(scale, scale);

            }else{//高度等于屏幕高

                float scale = getHeight()/h;

                matrix.postScale(scale, scale);

            }
        }
        float[] disfloat = calculateFitMoveDistance();

        matrix.postTranslate(disfloat[0], disfloat[1]);

        savedMatrix.set(matrix);
        invalidate();
    }

    /**
     * 将原位图做指定角度的旋转处理
     * @param bitmap
     * @param rotate
     * @return
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int rotate){
        // Returns the input unchanged when rotate is zero or bitmap is null. Otherwise it rotates
        // about the centre into a new bitmap and recycles the input, so callers must use only the
        // returned one.
        if(rotate == 0 || bitmap == null){
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(rotate, bitmap.getWidth()/2, bitmap.getHeight()/2);
        //输入的bitmap被旋转了，生成新的bitmap
        Bitmap bm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        //原位图不要了，释放占用的内存
        if(bitmap != null){
            bitmap.recycle();
        }
        return bm;
    }

    /**
     *图片显示移动变换
     * @param disX
     * @param disY
     */
    private void imageMove(float disX,float disY){
        // Applies the total offset since finger-down to savedMatrix, then snaps the image back so
        // no gap opens at an edge.
        matrix.set(savedMatrix);
        matrix.postTranslate(disX, disY);
        float[] disfloat = calculateFitMoveDistance();
        matrix.postTranslate(disfloat[0], disfloat[1]);
    }
    /**
     * 图片放大缩小变换
     * @param scale
     */
    private void imageZoom(float scale){
        // Zoom-in is capped so the displayed image stays within ten times the view size. Example:
        // in a view 1080 wide, an image shown 5000 wide with scale 3 would reach 15000 > 10800, so
        // scale becomes 10800/5000 = 2.16.
        matrix.set(savedMatrix);
        RectF result = new RectF();
        boolean b = matrix.mapRect(result, new RectF(0, 0, imageBitmap.getWidth(), imageBitmap.getHeight()));
        if(b){
            /**最大显示为控件的10倍**/
            if(scale>=1){

                float maxWidth = getWidth()*10;
                float maxHeight = getHeight()*10;
                float scalemaxW = maxWidth/result.width();  //按宽度的最大比例
                float scalemaxH = maxHeight/result.height(); //按高度的最大比例
                if(scale*result.width()>maxWidth){  //当超过最大要求时
                    scale = scalemaxW;
                }
                if(scale*result.height()>maxHeight){
                    scale = Math.min(scale, scalemaxH);
                }
                if(scale==1){
                    return;
                }
            }else if(scale>=0.2){
                /**缩小时宽高不小于600像素与原图尺寸中的较小者**/
                float minWidth = Math.min(600, imageBitmap.getWidth());
                float minHeight = Math.min(600, imageBitmap.getHeight());
                float scaleminW = minWidth/result.width();//按宽度的最小比例
                float scaleminH = minHeight/result.height();//按高度的最小比例
                if(scale*result.width()<minWidth&&scale*result.height()<minHeight){//当超过最小要求时
                    scale = Math.min(scaleminW, scaleminH);
                }
                if(scale==1){
                    return;
                }
            }
            // Scaling pivots on the finger midpoint recorded at ACTION_POINTER_DOWN, and the
            // result is then refitted to the view.
            matrix.postScale(scale, scale,middlePoint.x,middlePoint.y);
            float[] disfloat = calculateFitMoveDistance();
            matrix.postTranslate(disfloat[0], disfloat[1]);

        }
    }


    /**
     * Returns the translation that keeps the mapped image snug. An axis that fits in the view is
     * centred; a larger axis is pushed only as far as needed to close a gap at one edge. Example:
     * view width 1080 and an image 800 wide at left 100 give disX = 140 - 100 = 40. An image 2000
     * wide at left 50 gives disX = -50.
     */
    private float[] calculateFitMoveDistance(){
        float[] disfloat = new float[2];
        float disX = 0;
        float disY = 0;
        RectF result = new RectF();
        boolean b = imageBitmap!=null? matrix.mapRect(result, new RectF(0, 0, imageBitmap.getWidth(), imageBitmap.getHeight())):false;
        if(b){
            /**X分两种情况**/
            if(result.width()<=getWidth()){
                disX = (getWidth()-result.width())/2-result.left;//居中
            }else{
                float rightside = getWidth()-(result.left+result.width());//右边与屏幕右边间距
                float leftside = -result.left;//左边距
                if(rightside>0){
                    disX = rightside;//靠右
                }else if(leftside<0){
                    disX = leftside;//靠左
                }else{
                    disX=0;
                }
            }

            /**Y分两种情况**/
            if(result.height()<=getHeight()){
                disY = (getHeight()-result.height())/2-result.top;//居中
            }else{
                float rightside = getHeight()-(result.top+result.height());//下边与屏幕下边间距
                float leftside = -result.top;//上边距
                if(rightside>0){
                    disY = rightside;//下方有空隙，向下移
                }else if(leftside<0){
                    disY = leftside;//上方有空隙，向上移
                }else{
                    disY=0;
                }
            }
            /**如果很接近0就等于0距离，校正误差**/
            if(Math.abs(disX)<0.01f) disX=0;
            if(Math.abs(disY)<0.01f) disY=0;
        }
        disfloat[0] = disX;
        disfloat[1] = disY;
        return disfloat;
    }

    /**
     * Receives the undo and redo stack sizes after every change made through undo, redo,
     * addGraphBean, touch_up or rotate.
     */
    public interface DoActionChangeListener{
        void stateChange(int undoCount,int redoCount);
    }

    private DoActionChangeListener mDoActionChangeListener;
    public void setDoActionChangeListener(DoActionChangeListener listener){
        mDoActionChangeListener=listener;
    }

    /**
     * Does nothing until a listener has been set.
     */
    private void dispatchDoActionStateChange(){
        if(mDoActionChangeListener!=null){
            mDoActionChangeListener.stateChange(mUndoGraeleArray.size(),mRedoGraeleArray.size());
        }
    }
}
