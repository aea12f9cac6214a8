/*
 * Applies a makeup look to a face photo. renderWarpedStart loads the start image and warps it with
 * a mesh that setupMeshDeformation bends around four face landmarks. composeMakeup then paints
 * brightened skin, side shading, eye, mouth, cheek, beauty-mark and hair layers onto the warped
 * canvas, and saveOutputImages writes the cropped result, the original and their thumbnails. All
 * state is static and the call order matters: setupMeshDeformation fills faceLandmarks, which
 * composeMakeup and drawMakeupLayer read, and composeMakeup sets the crop fields that
 * saveOutputImages reads. Landmark y values count upward from the bottom, so each drawing step
 * flips them with height minus y.
 */
package com.bravebex.imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.bravebex.app.activities.mComputeActivity;
import com.bravebex.bimbobooth.R;
import com.bravebex.boothcore.mesh.MeshGrid;
import com.bravebex.boothcore.utils.FaceSource;
import com.bravebex.boothcore.utils.FloatBox;
import com.bravebex.boothcore.utils.ImageFiles;
import com.bravebex.boothcore.utils.ImageOps;
import com.bravebex.boothcore.utils.Preferences;
import com.bravebex.boothcore.utils.Size;
import com.bravebex.boothcore.utils.Vec2;
import com.bravebex.boothcore.exceptions.ExternalStorageReaderException;
import com.bravebex.boothcore.exceptions.ExternalStorageWriterException;

import java.util.HashMap;

public class MakeupRenderer {

    /**
     * Landmarks of the photo's face, taken from FaceSource and replaced by each
     * setupMeshDeformation call; composeMakeup and drawMakeupLayer read them, so they stay null
     * until that method has run.
     */
    private static QuadGeometry faceLandmarks;
    /**
     * Fixed landmark quad on a 320 by 480 canvas, used in composeMakeup only to derive the eye and
     * mouth scale scx.
     */
    private static QuadGeometry referenceLandmarks;
    /**
     * Landmark quad of the overlay art on a 453 by 610 canvas, built at half the listed
     * coordinates; its anchors place the side and hair art on the photo.
     */
    private static QuadGeometry scaledLandmarks;
    /**
     * Fixed tones handed to the hair editor as its left and right base colours.
     */
    private static RgbColor skinBasePale = new RgbColor(238, 202, 192);
    private static RgbColor skinBaseDark = new RgbColor(224, 183, 175);
    /**
     * Percentile colours sampled around landmark c in setupMeshDeformation; the gap between their
     * channel means picks the deformation branch.
     */
    private static RgbColor upperSkinTone;
    private static RgbColor lowerSkinTone;
    private static FloatBox lowerSkinRect;
    private static FloatBox upperSkinRect;
    /**
     * -1 marks the crop as unset. composeMakeup sets them on each render.
     */
    private static int cropX = -1;
    /**
     * Only cropX is tested for the unset marker, and clearing the crop resets only cropX, so the
     * other three keep their last values.
     */
    private static int cropY = -1;
    private static int cropWidth = -1;
    private static int cropHeight = -1;

    /**
     * Fractions of the landmark a to c distance that sampleSkinColors uses to place and size its
     * sample boxes; the Expand pair sizes the brightness boxes, and with these values they equal
     * the colour boxes.
     */
    static float skinSampleInsetX = 0.5f;
    static float skinSampleInsetY = 0.4f;
    static float skinSampleHeightFrac = 0.24f;
    static float skinSampleWidthFrac = 0.6f;
    static float skinSampleExpandH = 0.24f;
    static float skinSampleExpandW = 0.6f;
    /**
     * Bounds on the second-minus-first median brightness gap in sampleSkinColors; a gap above 27
     * or below -200 on either side makes it use only the second pair of colours.
     */
    static int skinBrightnessCap = 27;
    static int skinBrightnessFloor = -200;


    /**
     * Linear map of f0 from the range a0..a1 onto r0..r1, e.g. f0 5 in 0..10 onto 100..200 gives
     * 150; when f0 equals a0 it returns r0 without dividing.
     */
    public static float interpolate(float f0, float a0, float a1, float r0, float r1) {
        float result = r0;
        if (f0 != a0) {
            result = r0 + (f0 - a0) * (r1 - r0) / (a1 - a0);
        }
        return result;
    }

    /**
     * Warps and renders the saved start image at w by h. The pipeline is mesh build, deformation,
     * mesh draw, makeup composition and save; a read failure ends it with nothing saved and no
     * error passed on.
     */
    public static void renderWarpedStart(mComputeActivity a0, int w, int h) {

        try {
            // Tiles are w/35 pixels square, so a 700-pixel-wide image gets 20-pixel tiles.
            int gridTileSize = w / 35;
            MeshGrid mgrid = new MeshGrid(w, h);
            mgrid.setTileSize(new Size(gridTileSize, gridTileSize));
            mgrid.build();

            float[] uvmesh;
            Bitmap b;
            String s;

            s = BoothPaths.tempDir + BoothPaths.getStartImageName();
            b = ImageFiles.load(s);

            setupMeshDeformation(a0, b, mgrid, w, h);

            // The warped target copies the loaded image's pixel config, so the load must succeed
            // before this point.
            Bitmap warped = Bitmap.createBitmap(w, h, b.getConfig());
            Canvas dc = new Canvas(warped);

            Paint p = new Paint();
            p.setFilterBitmap(true);
            p.setAntiAlias(true);

            Bitmap bmp;
            // uvmesh is the grid's own coordinate array, not a copy, so the three passes below
            // rewrite the grid's vertices in place.
            uvmesh = mgrid.vertices.coords;

            // Reverse mesh

            float[] ums = uvmesh.clone();
            // Each vertex (l, c) takes x from vertex (rows-l, columns-c) and y from vertex
            // (rows-l, c) of the snapshot; the snapshot is needed because the pass reads and
            // writes the same array. With a 2 by 2 grid, vertex 0 takes x from index 16 and y from
            // index 13.
            for (int l = 0; l < mgrid.rows + 1; l++) {
                for (int c = 0; c < mgrid.columns + 1; c++) {
                    int ix = 2 * ((mgrid.columns + 1) * l + c);

                    int mx = 2 * ((mgrid.rows - l) * (mgrid.columns + 1) + (mgrid.columns - c));
                    int my = 2 * ((mgrid.rows - l) * (mgrid.columns + 1) + c) + 1;

                    uvmesh[ix] = ums[mx];
                    uvmesh[ix+1] = ums[my];
                }
            }

            // Mirror x coordinates within each row
            ums = uvmesh.clone();
            // This x mirror undoes the column flip of the first pass, so after both passes every
            // vertex (l, c) holds the x and y of vertex (rows-l, c): the rows are flipped
            // vertically.
            for (int l = 0; l < mgrid.rows + 1; l++) {
                for (int c = 0; c < mgrid.columns + 1; c++) {
                    int ix = 2 * ((mgrid.columns + 1) * l + c);
                    int mx = 2 * ((mgrid.columns + 1) * l + (mgrid.columns - c));
                    uvmesh[ix] = ums[mx];
                }
            }

            // Map from [-1, 1] to pixel coordinates, y pointing down
            for (int l = 0; l < mgrid.rows + 1; l++) {
                for (int c = 0; c < mgrid.columns + 1; c++) {
                    int ix = 2 * ((mgrid.columns + 1) * l + c);
                    // x goes from -1..1 to 0..w, and y is flipped so +1 is the top row; with w
                    // 700, x 0 becomes 350, and with h 1000, y 1 becomes 0.
                    uvmesh[ix  ] = ((uvmesh[ix  ] / 2.f + .5f) * w);
                    uvmesh[ix + 1] = h - ((uvmesh[ix + 1] / 2.f + .5f) * h);
                }
            }

            // drawBitmapMesh spreads the image evenly over the columns by rows cells and draws
            // each cell at its vertex positions, so the array must hold (columns+1)*(rows+1) x,y
            // pairs; no colour array is passed.
            dc.drawBitmapMesh(b, mgrid.columns, mgrid.rows, uvmesh, 0, null, 0, p);

            // The source can be freed here because dc has already drawn its pixels into warped.
            b.recycle();

            // composeMakeup draws onto dc, which wraps warped, and returns the bitmap it is given,
            // so bmp is warped itself.
            bmp = composeMakeup(a0, w, h, dc, warped);

            saveOutputImages(a0, w, h, bmp);

        } catch (ExternalStorageReaderException e) {}
    }

    /**
     * Sets faceLandmarks from the activity's detected points, then queues deformations on mg
     * around them; dot serves as the face size unit for every radius. The bitmap is used only as
     * the source for two skin-tone samples, and their contrast selects a strong or mild set of
     * deformations near edgeBC.
     */
    public static void setupMeshDeformation(mComputeActivity a0, Bitmap b, MeshGrid mg, int w, int h) {

        faceLandmarks = new QuadGeometry();
        faceLandmarks.a = Vec2.of(
                FaceSource.from(a0).getLandmarks().getPointA().x,
                FaceSource.from(a0).getLandmarks().getPointA().y);
        faceLandmarks.b = Vec2.of(
                FaceSource.from(a0).getLandmarks().getPointB().x,
                FaceSource.from(a0).getLandmarks().getPointB().y);
        faceLandmarks.c = Vec2.of(
                FaceSource.from(a0).getLandmarks().getPointC().x,
                FaceSource.from(a0).getLandmarks().getPointC().y);
        faceLandmarks.d = Vec2.of(
                FaceSource.from(a0).getLandmarks().getPointD().x,
                FaceSource.from(a0).getLandmarks().getPointD().y);
        // computeQuad runs only after all four points and the canvas size are set; the derived
        // values read below (center, midEdge, edgeBC, dot and the others) are used only after it.
        faceLandmarks.canvas = new Size(w, h);
        faceLandmarks.computeQuad();

        mg.deform(Vec2.add(faceLandmarks.center, Vec2.scale(faceLandmarks.midEdge, .5f)), faceLandmarks.dot * .4f,  -0.3f );
        mg.setIntensity(0.9f);
        mg.setIterations(5);
        mg.setFalloff(.7f);
        PixelEditor ph = new PixelEditor(b, .5f);

        // Both sample boxes are centred on landmark c; the upper box is half the lower box's width
        // and height. With dot 200 the lower box is 90 by 40 at (c.x-45, c.y-20), and the upper
        // box is 45 by 20 at (c.x-22.5, c.y-10).
        float upperSampleW = faceLandmarks.dot * 0.45f;
        float upperSampleH = faceLandmarks.dot * 0.20f;
        upperSkinRect = new FloatBox(
                faceLandmarks.c.x + -(upperSampleW / 2) / 2,
                faceLandmarks.c.y +  -(upperSampleH / 2) / 2, (upperSampleW) / 2, (upperSampleH) / 2);
        lowerSkinRect = new FloatBox(
                faceLandmarks.c.x + -(upperSampleW) / 2,
                faceLandmarks.c.y + -(upperSampleH) / 2, upperSampleW, upperSampleH);

        // The 95th percentile of the small box is set against the 30th percentile of the large
        // one. For example, (200,180,170) averages 183 and (120,100,90) averages 103, giving a
        // contrast of 80, which takes the first branch.
        upperSkinTone = ph.percentileColor(upperSkinRect, .95f);
        lowerSkinTone = ph.percentileColor(lowerSkinRect, .3f);
        int skinContrast =  ((upperSkinTone.red + upperSkinTone.green + upperSkinTone.blue) / 3)
                - ((lowerSkinTone.red + lowerSkinTone.green + lowerSkinTone.blue) / 3);
        ph.release();

        // Low contrast, 80 or less, adds a deform near edgeBC, two side deforms at strength 0.8
        // and a third below edgeBC; higher contrast adds only the two side deforms at strength
        // 0.5.
        if (skinContrast <= 80) {
            mg.setIntensity(0.9f);
            mg.setIterations(5);
            mg.setFalloff(.7f);
            // The 0.00 term adds nothing, so Dp1 is edgeBC moved 0.02 midEdge.
            Vec2 Dp1 = Vec2.add(faceLandmarks.edgeBC, Vec2.scale(faceLandmarks.mirrorEdge, 0.00f));
            Dp1 = Vec2.add(Dp1, Vec2.scale(faceLandmarks.midEdge, 0.02f));
            mg.deform(Dp1, faceLandmarks.dot * 0.7f, 0.4f);

            // The two side points sit 0.15 mirrorEdge to either side of edgeBC and 0.04 midEdge
            // against the midEdge direction.
            Vec2 nb1b = Vec2.add(faceLandmarks.edgeBC, Vec2.scale(faceLandmarks.mirrorEdge, .15f));
            Vec2 nb2a = Vec2.add(faceLandmarks.edgeBC, Vec2.scale(faceLandmarks.mirrorEdge, -.15f));
            nb1b = Vec2.add(nb1b, Vec2.scale(faceLandmarks.midEdge, -0.04f));
            Vec2 nb2b = Vec2.add(nb2a, Vec2.scale(faceLandmarks.midEdge, -0.04f));
            mg.deform(nb1b, faceLandmarks.dot * .35f, 0.8f);
            mg.deform(nb2b, faceLandmarks.dot * .35f, 0.8f);

            Vec2 krcbot = Vec2.add(faceLandmarks.edgeBC, Vec2.scale(faceLandmarks.mirrorEdge, -0.00f));
            mg.deform(Vec2.add(krcbot, Vec2.scale(faceLandmarks.midEdge, -0.04f)), faceLandmarks.dot * .40f, 0.3f);



        } else {
            Vec2 nb1b = Vec2.add(faceLandmarks.edgeBC, Vec2.scale(faceLandmarks.mirrorEdge, .15f));
            Vec2 nb2a = Vec2.add(faceLandmarks.edgeBC, Vec2.scale(faceLandmarks.mirrorEdge, -.15f));
            nb1b = Vec2.add(nb1b, Vec2.scale(faceLandmarks.midEdge, -0.04f));
            Vec2 nb2b = Vec2.add(nb2a, Vec2.scale(faceLandmarks.midEdge, -0.04f));
            mg.deform(nb1b, faceLandmarks.dot * .35f, 0.5f);
            mg.deform(nb2b, faceLandmarks.dot * .35f, 0.5f);
        }


        // The zero-scaled terms leave these deforms exactly at edgeAB and edgeAC, with radius 0.4
        // dot and strength 0.2.
        mg.deform(Vec2.add(Vec2.add(faceLandmarks.edgeAB, Vec2.scale(faceLandmarks.midEdge, 0.0f)), Vec2.scale(faceLandmarks.mirrorEdge, -0.00f)),faceLandmarks.dot * .40f, 0.2f);
        mg.deform(Vec2.add(Vec2.add(faceLandmarks.edgeAC, Vec2.scale(faceLandmarks.midEdge, 0.0f)), Vec2.scale(faceLandmarks.mirrorEdge, -0.00f)),faceLandmarks.dot * .40f, 0.2f);

        // Ten points in all, five on a circle of radius 0.4 dot around each of edgeAC and edgeAB,
        // each deformed at strength -0.4. Angles step by (130-40)/4 = 22.5 degrees: edgeAB uses
        // 40, 62.5, 85, 107.5 and 130, and edgeAC mirrors these as 140, 117.5, 95, 72.5 and 50.
        // The p1 value set before the inner loop is always overwritten.
        for (int el = 0; el <= 1; el++) {
            Vec2 p1 = (el == 0) ? faceLandmarks.edgeAC : faceLandmarks.edgeAB;
            for (int ex = 0; ex < 5; ex++) {
                float woffs = (130.f - 40.f) / 4 * ex;
                p1 = (el == 1) ?
                        Vec2.add(faceLandmarks.edgeAB, Vec2.scale(Vec2.fromAngle((float)Math.toRadians(40.f + woffs)), faceLandmarks.dot * .4f)) :
                        Vec2.add(faceLandmarks.edgeAC, Vec2.scale(Vec2.fromAngle((float)Math.toRadians((180 - 40.f - woffs))), faceLandmarks.dot * .4f));
                mg.deform(p1,faceLandmarks.dot * .4f,-0.4f);
            }
        }
    }

    /**
     * Paints all makeup layers through dc and returns bitmap unchanged as an object. It needs
     * faceLandmarks from setupMeshDeformation. When dc draws into bitmap, as in renderWarpedStart,
     * the second skin sample sees the brightened face.
     */
    public static Bitmap composeMakeup(Context a0, int w, int h, Canvas dc, Bitmap bitmap) {
        // With scaleZ at 1, the reference points are used exactly as written.
        float scaleZ = 1.f;
        referenceLandmarks = new QuadGeometry();
        referenceLandmarks.a = Vec2.at(118 * scaleZ, 201 * scaleZ);
        referenceLandmarks.b = Vec2.at(210 * scaleZ, 201 * scaleZ);
        referenceLandmarks.c = Vec2.at(165 * scaleZ, 314 * scaleZ);
        referenceLandmarks.d = Vec2.at(165 * scaleZ, 374f * scaleZ);
        referenceLandmarks.canvas = new Size((int) (320 * scaleZ), (int) (480 * scaleZ));
        referenceLandmarks.computeQuad();

        // The halved coordinates put scaled a at (185.5, 212) and b at (271, 212), the same
        // anchors that createFaceMask uses for its template.
        Size scaledSize = new Size(453, 610);
        scaledLandmarks = new QuadGeometry();
        scaledLandmarks.a = Vec2.at(371 *.5f , 424 *.5f);
        scaledLandmarks.b = Vec2.at(542*.5f, 424 *.5f);
        scaledLandmarks.c = Vec2.at(453*.5f, 631 *.5f);
        scaledLandmarks.d = Vec2.at(453*.5f, 723 *.5f);
        scaledLandmarks.canvas = scaledSize;
        scaledLandmarks.computeQuad();

        RgbColor paleTone = skinBasePale;
        RgbColor darkTone = skinBaseDark;

        Vec2 F_topMi = Vec2.between(faceLandmarks.edgeAB, faceLandmarks.edgeAC);
        Vec2 F_topMs = Vec2.between(scaledLandmarks.edgeAB, scaledLandmarks.edgeAC);
        Vec2 F_topMr = Vec2.between(referenceLandmarks.edgeAB, referenceLandmarks.edgeAC);
        // Photo-to-art size ratios: an eye-line length of 171 against the art's 85.5 gives 2.
        // headScaleX and headScaleY are computed the same way as scaleX and scaleY, so the later
        // check compares scaleY with scaleX.
        float scaleX = Vec2.distance(faceLandmarks.edgeAB, faceLandmarks.edgeAC) / Vec2.distance(scaledLandmarks.edgeAB, scaledLandmarks.edgeAC);
        float scaleY = Vec2.distance(F_topMi, faceLandmarks.edgeBC) / Vec2.distance(F_topMs, scaledLandmarks.edgeBC);
        float headScaleX = Vec2.distance(faceLandmarks.edgeAB, faceLandmarks.edgeAC) / Vec2.distance(scaledLandmarks.edgeAB, scaledLandmarks.edgeAC);
        float headScaleY = Vec2.distance(F_topMi, faceLandmarks.edgeBC) / Vec2.distance(F_topMs, scaledLandmarks.edgeBC);
        float Dtop_bot_rs = Vec2.angle(Vec2.subtract(scaledLandmarks.edgeAC, scaledLandmarks.edgeAB));
        float Dtop_bot_fc = Vec2.angle(Vec2.subtract(faceLandmarks.edgeAC, faceLandmarks.edgeAB));
        float Dtop_dot_fc = Vec2.angle(Vec2.subtract(F_topMi, faceLandmarks.edgeBC));
        float Dtop_dot_rs = Vec2.angle(Vec2.subtract(F_topMs, scaledLandmarks.edgeBC));
        float DFtop = Vec2.angle(Vec2.subtract(F_topMs, scaledLandmarks.diagonal));
        // Tilt is the mean of three angle differences between the photo and the art, in radians
        // since it is later passed through toDegrees; differences of 0.1, 0.2 and 0 give 0.1 rad,
        // about 5.7 degrees.
        float DFbot = Vec2.angle(Vec2.subtract(F_topMi, faceLandmarks.diagonal));
        // head tilt
        float tilt = ((Dtop_dot_fc - Dtop_dot_rs) + (Dtop_bot_fc - Dtop_bot_rs) + (DFbot - DFtop)) / 3f;

        Vec2 pointA = faceLandmarks.a;
        Vec2 pointB = faceLandmarks.b;
        // The sampler is given landmarks a and b as its two side anchors.
        HashMap<String, Integer> rgbSkin = sampleSkinColors(bitmap, pointA, pointB);
        int g_rgbLeftRed = rgbSkin.get("rgbLeft.red").intValue();
        int g_rgbLeftGreen = rgbSkin.get("rgbLeft.green").intValue();
        int g_rgbLeftBlue = rgbSkin.get("rgbLeft.blue").intValue();
        RgbColor g_rgbLeft = new RgbColor(g_rgbLeftRed, g_rgbLeftGreen, g_rgbLeftBlue);
        int g_rgbRightRed = rgbSkin.get("rgbRight.red").intValue();
        int g_rgbRightGreen = rgbSkin.get("rgbRight.green").intValue();
        int g_rgbRightBlue = rgbSkin.get("rgbRight.blue").intValue();
        RgbColor g_rgbRight = new RgbColor(g_rgbRightRed, g_rgbRightGreen, g_rgbRightBlue);
        int luma_left = (g_rgbLeft.red + g_rgbLeft.green + g_rgbLeft.blue) / 3;
        int luma_right = (g_rgbRight.red + g_rgbRight.green + g_rgbRight.blue) / 3;
        int lumaSurface = (int) ((luma_left + luma_right) / 2);


        PixelEditor phg = new PixelEditor(bitmap);
        Vec2 pt1 = faceLandmarks.edgeAB;
        Vec2 pt2 = faceLandmarks.edgeAC;
        int w1 = bitmap.getWidth();
        int h1 = bitmap.getHeight();
        // The mask is built at the bitmap's own size from the two eye-line edges and set on phg
        // before any adjustment.
        phg.setMask(createFaceMask(pt1, pt2, new Size(w1, h1), a0));

        // Brightening is capped so the surface mean does not pass 170: a mean of 100 gives 50, 150
        // gives 20, and anything above 170 gives 0, which skips the adjustment.
        int lumaMax = (lumaSurface > 255 - 85) ? 0 :
                (lumaSurface + 50 > 255 - 85) ? 255 - 85 - lumaSurface : 50;

        if (lumaMax > 0) {
            phg.brighten(lumaMax);
            // Both effects scale with lumaMax/50: at 50 they give a desaturation of 0.6 and a
            // grayscale of 40, and at 20 they give 0.24 and 16.
            phg.desaturate(((float) lumaMax) / 50 * 0.6f);
            phg.grayscale((int) (((float) lumaMax / 50) * 40));
        }
        Bitmap b = phg.toBitmap();
        phg.release();

        Paint p = new Paint();
        p.setFilterBitmap(true);
        p.setAntiAlias(true);

        dc.drawBitmap(b, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), p);
        b.recycle();

        // Skin is sampled again after the brightened face has been drawn, and these _roe colours
        // drive the side and hair tints.
        HashMap<String, Integer> rgbSkin_roe = sampleSkinColors(bitmap, pointA, pointB);
        int g_rgbLeftRed_roe = rgbSkin_roe.get("rgbLeft.red").intValue();
        int g_rgbLeftGreen_roe = rgbSkin_roe.get("rgbLeft.green").intValue();
        int g_rgbLeftBlue_roe = rgbSkin_roe.get("rgbLeft.blue").intValue();
        RgbColor g_rgbLeft_roe = new RgbColor(g_rgbLeftRed_roe, g_rgbLeftGreen_roe, g_rgbLeftBlue_roe);
        int g_rgbRightRed_roe = rgbSkin_roe.get("rgbRight.red").intValue();
        int g_rgbRightGreen_roe = rgbSkin_roe.get("rgbRight.green").intValue();
        int g_rgbRightBlue_roe = rgbSkin_roe.get("rgbRight.blue").intValue();
        RgbColor g_rgbRight_roe = new RgbColor(g_rgbRightRed_roe, g_rgbRightGreen_roe, g_rgbRightBlue_roe);

        int luma_left_roe = (g_rgbLeft_roe.red + g_rgbLeft_roe.green + g_rgbLeft_roe.blue) / 3;
        int luma_right_roe = (g_rgbRight_roe.red + g_rgbRight_roe.green + g_rgbRight_roe.blue) / 3;
        int lumaSurface_roe = (int) ((luma_left_roe + luma_right_roe) / 2);


        // The side scale is the mean of the two ratios, unless scaleY is larger, in which case
        // scaleX is used: 2 and 2.4 give 2.
        float _rs = (scaleX + scaleY) / 2f;

        if(headScaleY > headScaleX) _rs = scaleX;

        // The side art is tinted by transferColor using the sampled left and right colours at the
        // art's own eye-line anchors, with a fixed tone set as both halves.
        b = BitmapFactory.decodeResource(a0.getResources(), R.drawable.face_sides);

        PixelEditor ph = new PixelEditor(b);
        ph.hasMask = true;
        ph.leftHalf = new RgbColor(212, 166, 148);
        ph.rightHalf = new RgbColor(212, 166, 148);
        ph.transferColor(g_rgbLeft_roe, scaledLandmarks.edgeAB, g_rgbRight_roe, scaledLandmarks.edgeAC);

        Bitmap sides = ph.toBitmap();
        ph.release();
        b.recycle();

        dc.save();
        // The vertical side scale is the photo's F_topMi-to-diagonal distance over the art's.
        float rstop = (
                Vec2.distance(F_topMi, faceLandmarks.diagonal) / Vec2.distance(F_topMs, scaledLandmarks.diagonal));
        // The origin moves to F_topMi with y flipped, the canvas turns by -tilt and then scales,
        // so everything drawn next is in art units around that point.
        dc.translate(F_topMi.x, dc.getHeight() - F_topMi.y);
        dc.rotate(-(float) Math.toDegrees(tilt));
        dc.scale(_rs,rstop	);

        // The rect puts the art's F_topMs, counted from its bottom-left with y up, at the origin.
        // If sides were 453 by 610 with F_topMs at (228, 212), the rect would be (-228, -398, 225,
        // 212).
        float lf = -F_topMs.x;
        float tp = -sides.getHeight() + F_topMs.y;
        float rg = sides.getWidth() - F_topMs.x;
        float bt = F_topMs.y;

        dc.drawBitmap(sides,null, new Rect((int)lf, (int)tp, (int)rg, (int)bt), p);
        sides.recycle();

        dc.restore();

        // The eye and mouth scale is the photo's centre-to-edgeBC distance over the reference's,
        // halved: 240 against 120 gives 1.
        float scx = Vec2.distance(F_topMi, faceLandmarks.edgeBC) / Vec2.distance(F_topMr, referenceLandmarks.edgeBC);
        scx *= (1f/2f);

        b = BitmapFactory.decodeResource(a0.getResources(), R.drawable.makeup_eye);

        // topToll is how far the photo's eye line turns from the art's eye line, and it rotates
        // the eye, mouth, cheek and mark layers.
        float topToll = Dtop_bot_fc - Dtop_bot_rs;
        // One eye image serves both sides: unflipped at edgeAB and mirrored at edgeAC.
        drawMaskedOverlay(b, bitmap, faceLandmarks.edgeAB, dc, scx, topToll, false);
        drawMaskedOverlay(b, bitmap, faceLandmarks.edgeAC, dc, scx , topToll, true);
        b.recycle();

        b = BitmapFactory.decodeResource(a0.getResources(), R.drawable.makeup_mouth);
        // bs receives a patch of the photo the size of the mouth art, centred on edgeBC. Its scale
        // 1/scx and rotation +topToll undo what drawMakeupLayer applies, so the patch lines up
        // with the mouth art.
        Bitmap bs = Bitmap.createBitmap(b.getWidth(), b.getHeight(),b.getConfig());
        Canvas c = new Canvas(bs);


        c.save();


        c.translate(b.getWidth() / 2, b.getHeight() / 2);
        c.scale(1 / scx, 1 / scx);

        c.rotate((float) Math.toDegrees(topToll));
        // Moving edgeBC, with y flipped against the canvas height, to the origin, which the
        // earlier translate placed at the patch centre.
        c.translate(-faceLandmarks.edgeBC.x ,  -faceLandmarks.canvas.height + faceLandmarks.edgeBC.y);

        c.drawBitmap(bitmap,null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), p);

        c.restore();

        ColorBlendXfermode blender = new ColorBlendXfermode();
        // The mouth art and the photo patch are combined by ColorBlendXfermode, and the result is
        // drawn back at edgeBC with the same scale and angle.
        b = blender.blend(b, bs);
        drawMakeupLayer(b, faceLandmarks.edgeBC, dc, p, scx, topToll, false);
        b.recycle();

        // The same paint is reused for every later layer, so the SRC_OVER mode and alpha set here
        // carry over: alpha 51, about 20 percent, for the cheeks.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        p.setAlpha(51);

        // Cheeks sit 0.45 midEdge from each eye point and 0.35 mirrorEdge outward; the second
        // cheek is drawn mirrored.
        Vec2 cheekposA = Vec2.add(
                Vec2.add(faceLandmarks.edgeAC, Vec2.scale(faceLandmarks.midEdge, .45f)),
                Vec2.scale(faceLandmarks.mirrorEdge, -.35f));
        b = BitmapFactory.decodeResource(a0.getResources(), R.drawable.cheeks);
        drawMakeupLayer(b, cheekposA, dc, p, scx, topToll, false);

        Vec2 cheekposB = Vec2.add(Vec2.add(faceLandmarks.edgeAB, Vec2.scale(faceLandmarks.midEdge, .45f)),
                Vec2.scale(faceLandmarks.mirrorEdge, .35f));
        drawMakeupLayer(b,cheekposB,dc,p,scx,topToll,true);
        b.recycle();

        // Alpha 216, about 85 percent, for the beauty mark.
        p.setAlpha(216);
        b = BitmapFactory.decodeResource(a0.getResources(), R.drawable.makeup_mouche);
        // place the beauty mark randomly on either side
        float g = (int) ((Math.random() * 10) % 10) < 5 ? .35f : -.35f;
        // Math.random()*10 truncates to 0..9, so values below 5 pick .35 and the rest pick -.35;
        // the mark sits 0.35 mirrorEdge to one side of edgeBC and 0.20 midEdge against the midEdge
        // direction.
        Vec2 po = Vec2.add(
                Vec2.add(faceLandmarks.edgeBC, Vec2.scale(faceLandmarks.mirrorEdge, g)),
                Vec2.scale(faceLandmarks.midEdge, -.20f));
        drawMakeupLayer(b, po ,dc,p, scx, topToll, true);
        b.recycle();


        b = BitmapFactory.decodeResource(a0.getResources(), R.drawable.hair);
        PixelEditor he = new PixelEditor(b);

        // Darker faces get more lift for the hair tint: a surface mean of 155 gives (255-155)*0.3
        // = 30.
        float bx = ((255 - lumaSurface_roe)) * .3f;
        int bxz = (int) bx;

        g_rgbLeft_roe = brighten(g_rgbLeft_roe, bxz);
        g_rgbRight_roe = brighten(g_rgbRight_roe, bxz);
        g_rgbLeft_roe = desaturate(g_rgbLeft_roe, 10);
        g_rgbRight_roe = desaturate(g_rgbRight_roe, 10);

        // the darker side takes the average of both sides
        if ((float) ((g_rgbLeft_roe.red + g_rgbLeft_roe.green + g_rgbLeft_roe.blue) / 3) <
                (g_rgbRight_roe.red + g_rgbRight_roe.green + g_rgbRight_roe.blue) / 3) {
            // The left sum is divided as an integer before the cast, so the test compares whole
            // means; with a left mean of 120 and a right mean of 150, left takes the channel
            // average of both.
            g_rgbLeft_roe = new RgbColor(
                    (g_rgbLeft_roe.red + g_rgbRight_roe.red) / 2,
                    (g_rgbLeft_roe.green + g_rgbRight_roe.green) / 2,
                    (g_rgbLeft_roe.blue + g_rgbRight_roe.blue) / 2);
        } else {
            g_rgbRight_roe = new RgbColor(
                    (g_rgbLeft_roe.red + g_rgbRight_roe.red) / 2,
                    (g_rgbLeft_roe.green + g_rgbRight_roe.green) / 2,
                    (g_rgbLeft_roe.blue + g_rgbRight_roe.blue) / 2);
        }
        // Unlike the side art, the hair uses the fixed pale and dark base tones as its two halves.
        he.hasMask = true;
        he.leftHalf = paleTone;
        he.rightHalf = darkTone;
        he.transferColor(g_rgbLeft_roe, scaledLandmarks.edgeAB, g_rgbRight_roe, scaledLandmarks.edgeAC);

        Bitmap hair = he.toBitmap();
        b.recycle();
        he.release();
        dc.save();

        // The hair is anchored at F_topMi like the side art, but scaled evenly by _rs on both
        // axes.
        dc.translate((F_topMi.x), ((faceLandmarks.canvas.height - F_topMi.y)));
        dc.rotate(-(float) Math.toDegrees(tilt));
        dc.scale(_rs,_rs);
        float hairWidth = hair.getWidth();
        float hairHeight = hair.getHeight();
        // Alpha goes back to full for the hair; the paint's mode is still SRC_OVER.
        p.setAlpha(255);
        dc.drawBitmap(hair, null, new Rect((int) -F_topMs.x, (int) (-hairHeight + F_topMs.y), (int) (hairWidth + -F_topMs.x)
                , (int) F_topMs.y), p);
        dc.restore();
        hair.recycle();

        float scale = faceLandmarks.canvas.width / scaledLandmarks.canvas.width;
        scaledLandmarks.a = Vec2.scale(scaledLandmarks.a, scale);
        scaledLandmarks.b = Vec2.scale(scaledLandmarks.b, scale);
        scaledLandmarks.c = Vec2.scale(scaledLandmarks.c, scale);
        scaledLandmarks.d = Vec2.scale(scaledLandmarks.d, scale);
        scaledLandmarks.canvas = faceLandmarks.canvas;
        scaledLandmarks.computeQuad();

        // v0 is offset from F_topMi up the face, against midEdge, by the hair art's height
        // above its anchor, less 55, scaled by _rs. Its y sets the crop height.
        Vec2 v0  = Vec2.add(F_topMi,
                Vec2.scale(Vec2.normalize(faceLandmarks.midEdge), -(hairHeight - F_topMs.y - 55f) * _rs));

        // The crop keeps the canvas aspect ratio, is centred horizontally and turns v0.y into a
        // top row. With a 700 by 1000 canvas and v0.y of 800, the crop is 560 by 800 at (70, 200).
        // If v0.y reaches the canvas height, the crop is unset and the whole canvas is saved.
        if (v0.y < dc.getHeight()) {
            float dfr = v0.y / dc.getHeight();
            cropX = (int) ((dc.getWidth() - (dc.getWidth() * dfr)) / 2);
            cropY = (int) (dc.getHeight() - v0.y);
            cropWidth = (int) (dc.getWidth() * dfr);
            cropHeight = (int) v0.y;
        } else {
            cropX = -1;
        }
        // The crop is stored in the static fields and is not applied to the returned bitmap;
        // saveOutputImages applies it.
        return bitmap;
    }

    /**
     * Moves each channel toward the channel mean by desaturateValue/255, truncates and clamps to
     * 0..255. With (200,100,60), a mean of 120 and a value of 10, the result is (196,100,62).
     */
    private static RgbColor desaturate(RgbColor rgbLeft_roe_orig, int desaturateValue) {
        int temp_avg = (rgbLeft_roe_orig.blue + rgbLeft_roe_orig.green + rgbLeft_roe_orig.red) / 3;

        int blue = (int) (rgbLeft_roe_orig.blue - (rgbLeft_roe_orig.blue - temp_avg) * (desaturateValue / 255f));
        int green = (int) (rgbLeft_roe_orig.green - (rgbLeft_roe_orig.green - temp_avg) * (desaturateValue / 255f));
        int red = (int) (rgbLeft_roe_orig.red - (rgbLeft_roe_orig.red - temp_avg) * (desaturateValue / 255f));

        blue = (blue > 255) ? 255 : blue;
        green = (green > 255) ? 255 : green;
        red = (red > 255) ? 255 : red;

        blue = (blue < 0) ? 0 : blue;
        green = (green < 0) ? 0 : green;
        red = (red < 0) ? 0 : red;
        return new RgbColor(red, green, blue);
    }

    /**
     * Adds the same amount to every channel and clamps to 0..255, so (240,200,180) plus 30 gives
     * (255,230,210); a negative amount darkens.
     */
    private static RgbColor brighten(RgbColor rgbLeft_roe_orig, int brighten_cap) {
        int red = rgbLeft_roe_orig.red + brighten_cap;
        int green = rgbLeft_roe_orig.green + brighten_cap;
        int blue = rgbLeft_roe_orig.blue + brighten_cap;

        red = (red > 255) ? 255 : red;
        green = (green > 255) ? 255 : green;
        blue = (blue > 255) ? 255 : blue;

        red = (red < 0) ? 0 : red;
        green = (green < 0) ? 0 : green;
        blue = (blue < 0) ? 0 : blue;
        return new RgbColor(red, green, blue);
    }

    /**
     * This draws base into an offscreen layer the size of base, multiplies the overlay over it
     * centred on position and scaled by scale, then merges the layer back onto dc.
     */
    private static void drawMaskedOverlay(Bitmap overlay, Bitmap base, Vec2 position, Canvas dc, float scale, float angle, boolean flip) {
        // A local paint is used so the MULTIPLY mode set below does not reach the caller's paint.
        Paint p = new Paint();
        p.setFilterBitmap(true);
        p.setAntiAlias(true);
        FloatBox start;
        // save flags: matrix | alpha layer
        int layer = dc.saveLayer(0f, 0f, (float) base.getWidth(), (float) base.getHeight(), p, 5);
        // Base is drawn into the layer first so the overlay multiplies against its pixels;
        // restoreToCount then composites the layer onto dc and pops both saves.
        dc.drawBitmap(base,null, new Rect(0, 0, base.getWidth(), base.getHeight()), p);
        dc.save();
        dc.translate(position.x, dc.getHeight() - position.y);
        dc.rotate(-(float) Math.toDegrees(angle));
        dc.scale(scale, scale);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        start = new FloatBox(-overlay.getWidth() / 2f, -overlay.getHeight() / 2f, overlay.getWidth(), overlay.getHeight());

        // The flip comes after scaling and the rect is centred on the origin, so the overlay
        // mirrors about its own centre at position.
        if (flip) {
            dc.scale(-1,1);
        }
        dc.drawBitmap(overlay,null,new Rect((int)start.origin.x,(int)start.origin.y,
                (int)(start.origin.x + start.size.x),(int)(start.origin.y + start.size.y)), p);

        dc.restore();
        dc.restoreToCount(layer);
    }

    /**
     * Draws bitmap centred on pos with the caller's paint, so any alpha or mode the caller set
     * applies. The y flip uses faceLandmarks.canvas.height, so setupMeshDeformation must have run
     * first.
     */
    private static void drawMakeupLayer(Bitmap bitmap, Vec2 pos, Canvas dc, Paint p, float scale, float angle, boolean flip) {
        FloatBox start;
        dc.save();
        dc.translate(pos.x, faceLandmarks.canvas.height - pos.y);
        dc.rotate(-(float) Math.toDegrees(angle));
        dc.scale(scale, scale);
        start = new FloatBox(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f, bitmap.getWidth(), bitmap.getHeight());
        if (flip) {
            dc.scale(-1,1);
        }
        dc.drawBitmap(bitmap,null,new Rect((int)start.origin.x,(int)start.origin.y,
                (int)(start.origin.x + start.size.x),(int)(start.origin.y + start.size.y)), p);
        dc.restore();
    }

    /**
     * This builds a mask the size of the photo, with face_mask placed so its anchor sb lands on a.
     * sb is counted from the template's top-left corner, y down, like scaledLandmarks.a. The scale
     * is the a to b distance over the template's 85.5, so a distance of 171 gives 2x.
     */
    private static Bitmap createFaceMask(Vec2 a, Vec2 b, Size canvas, Context a0) {

        int w = canvas.width;
        int h = canvas.height;
        // The new ARGB_8888 bitmap starts fully transparent, so the mask is empty outside the
        // placed template.
        Bitmap maskedFaceMask = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas dc = new Canvas(maskedFaceMask);

        Bitmap faceSrc = BitmapFactory.decodeResource(a0.getResources(), R.drawable.face_mask);

        // These anchors equal scaledLandmarks a and b: 371*.5 = 185.5, 424*.5 = 212 and 542*.5 =
        // 271.
        Vec2 sb = Vec2.of(185.5f,212);
        Vec2 sc = Vec2.of(271f,212);

        float mz = Vec2.distance(b, a) / Vec2.distance(sc, sb);
        // The rotation is the photo's a-to-b angle minus the template's; the template segment is
        // horizontal.
        float my = Vec2.angle(Vec2.subtract(b, a)) - Vec2.angle(Vec2.subtract(sc, sb));
        dc.save();
        Paint p = new Paint();
        p.setAntiAlias(true);
        // The photo point's y is flipped because landmark y counts upward from the bottom.
        dc.translate(a.x,h - a.y);
        dc.rotate(-(float) Math.toDegrees(my));
        dc.scale(mz, mz);
        dc.drawBitmap(faceSrc,null,new Rect((int)-sb.x, (int)-sb.y,
                (int)(faceSrc.getWidth() - sb.x),(int)(faceSrc.getHeight() - sb.y)), p);
        dc.restore();
        faceSrc.recycle();
        return maskedFaceMask;
    }

    /**
     * Returns six keys, rgbLeft and rgbRight with red, green and blue, which composeMakeup reads.
     * Two boxes near a and two near c are placed off the a-to-c line along its perpendicular, and
     * each box gives an average colour and a median brightness; the brightness gaps decide whether
     * both box pairs or only the second pair supply the colours.
     */
    private static HashMap<String, Integer> sampleSkinColors(Bitmap b, Vec2 a, Vec2 c) {
        FloatBox rg_crop;
        FloatBox lf_crop;
        FloatBox lf2_crop;
        FloatBox rg2_crop;

        Vec2 dl = Vec2.normalize(Vec2.subtract(c, a));

        float dis = Vec2.distance(a, c);
        Vec2 ctr = Vec2.between(a, c);

        PixelEditor ph = new PixelEditor(b, 0.5f);
        float w, h;
        // With an a-to-c distance of 100, each box is 60 by 24, the first box of each side is
        // offset 50 and the second 40 along the perpendicular.
        w = skinSampleWidthFrac * dis;
        h = skinSampleHeightFrac * dis;

        float offX = skinSampleInsetX * dis;
        float offY = skinSampleInsetY * dis;

        // colour samples
        Vec2 sd = Vec2.add(a, Vec2.scale(Vec2.perpendicular(dl), -offX));
        lf_crop = new FloatBox(sd.x - w / 2, sd.y - h / 2, w, h);

        // The second boxes also shift by 0.05 of the distance along the perpendicular of ctr, in
        // opposite directions for the two sides.
        Vec2 se = Vec2.add(Vec2.add(a, Vec2.scale(Vec2.perpendicular(dl), offY)), Vec2.scale(Vec2.perpendicular(ctr), -dis * .05f));
        lf2_crop = new FloatBox(se.x - w / 2, se.y - h / 2, w, h);

        Vec2 sf = Vec2.add(c, Vec2.scale(Vec2.perpendicular(dl), -offX));
        rg_crop = new FloatBox(sf.x - w / 2, sf.y - h / 2, w, h);

        Vec2 sg = Vec2.add(Vec2.add(c, Vec2.scale(Vec2.perpendicular(dl), offY)), Vec2.scale(Vec2.perpendicular(ctr), dis * .05f));
        rg2_crop = new FloatBox(sg.x - w / 2, sg.y - h / 2, w, h);

        RgbColor rgb_lf = ph.averageColor(lf_crop);
        RgbColor rgb_rg = ph.averageColor(rg_crop);

        RgbColor rgb_lf2 = ph.averageColor(lf2_crop);
        RgbColor rgb_rg2 = ph.averageColor(rg2_crop);

        // brightness samples

        h = skinSampleExpandH * dis;
        // The brightness boxes are rebuilt from the Expand fractions; with the current field
        // values they match the colour boxes.
        w = skinSampleExpandW * dis;

        offX = skinSampleInsetX * dis;
        offY = skinSampleInsetY * dis;

        sd = Vec2.add(a, Vec2.scale(Vec2.perpendicular(dl), -offX));
        lf_crop = new FloatBox(sd.x - w / 2, sd.y - h / 2, w, h);

        se = Vec2.add(Vec2.add(a, Vec2.scale(Vec2.perpendicular(dl), offY)), Vec2.scale(Vec2.perpendicular(ctr), -dis * .05f));
        lf2_crop = new FloatBox(se.x - w / 2, se.y - h / 2, w, h);

        sf = Vec2.add(c, Vec2.scale(Vec2.perpendicular(dl), -offX));
        rg_crop = new FloatBox(sf.x - w / 2, sf.y - h / 2, w, h);

        sg = Vec2.add(Vec2.add(c, Vec2.scale(Vec2.perpendicular(dl), offY)), Vec2.scale(Vec2.perpendicular(ctr), dis * 0.05f));
        rg2_crop = new FloatBox(sg.x - w / 2, sg.y - h / 2, w, h);

        float _mlum = ph.medianBrightness(lf_crop);
        float _rlum = ph.medianBrightness(rg_crop);

        int f1 = ph.medianBrightness(lf2_crop);
        int f2 = ph.medianBrightness(rg2_crop);
        ph.release();

        // Gaps are second-box brightness minus first-box brightness; f1 at 150 against _mlum at
        // 110 gives 40, which is over the cap of 27, so only the second colours are used.
        int df1 = (int) (f1 - _mlum);
        int df2 = (int) (f2 - _rlum);

        if ((df1 > skinBrightnessCap) || (df2 > skinBrightnessCap) ||
                (df1 < skinBrightnessFloor) || (df2 < skinBrightnessFloor)) {
            rgb_lf = rgb_lf2;
            rgb_rg = rgb_rg2;
        } else {
            // Inside the bounds, each side's colour becomes the channel-wise mean of its two
            // boxes, written into the first colour object.
            rgb_lf.red = ((rgb_lf.red + rgb_lf2.red) / 2);
            rgb_lf.green = ((rgb_lf.green + rgb_lf2.green) / 2);
            rgb_lf.blue = ((rgb_lf.blue + rgb_lf2.blue) / 2);

            rgb_rg.red = ((rgb_rg.red + rgb_rg2.red) / 2);
            rgb_rg.green = ((rgb_rg.green + rgb_rg2.green) / 2);
            rgb_rg.blue = ((rgb_rg.blue + rgb_rg2.blue) / 2);
        }

        HashMap<String, Integer> rgbMap = new HashMap<String, Integer>();
        rgbMap.put("rgbLeft.red", rgb_lf.red);
        rgbMap.put("rgbLeft.green", rgb_lf.green);
        rgbMap.put("rgbLeft.blue", rgb_lf.blue);
        rgbMap.put("rgbRight.red", rgb_rg.red);
        rgbMap.put("rgbRight.green", rgb_rg.green);
        rgbMap.put("rgbRight.blue", rgb_rg.blue);

        return rgbMap;
    }

    /**
     * Writes the result as ts_r.jpg and the reloaded start image as ts_o.jpg, each at quality 70
     * with a w/3 thumbnail at quality 50. The preference flags are set only after every save
     * succeeds; a read or write failure stops the remaining steps silently.
     */
    public static void saveOutputImages(final Context a0, int w, int h, final Bitmap b) {
        try {
            String uri;
            long ts = System.currentTimeMillis();

            Bitmap cropped;

            // The crop applies only when composeMakeup left cropX set; otherwise the full render
            // is saved.
            if (cropX != -1) {
                cropped = ImageOps.crop(b, cropX, cropY, cropWidth, cropHeight);
            } else {
                cropped = b;
            }

            uri = ts + "_r.jpg";
            ImageFiles.save(cropped, BoothPaths.filesDir, uri, Bitmap.CompressFormat.JPEG, 70);

            // Thumbnails use the passed w and h, not the cropped size: w 720 and h 960 give 240 by
            // 320.
            Bitmap resultThumb = ImageOps.scale(cropped, w / 3, (w / 3) * h / w);
            ImageFiles.save(resultThumb, BoothPaths.thumbsDir, uri, Bitmap.CompressFormat.JPEG, 50);
            resultThumb.recycle();

            String tempStartPath = BoothPaths.tempDir + BoothPaths.getStartImageName();
            Bitmap startBitmap = ImageFiles.load(tempStartPath);

            uri = ts + "_o.jpg";
            ImageFiles.save(startBitmap, BoothPaths.filesDir, uri, Bitmap.CompressFormat.JPEG, 70);
            Bitmap startThumb = ImageOps.scale(startBitmap, w / 3, (w / 3) * h / w);
            ImageFiles.save(startThumb, BoothPaths.thumbsDir, uri, Bitmap.CompressFormat.JPEG, 50);
            startThumb.recycle();

            // The render id is the same timestamp used in both file names, so the two files can be
            // found from it.
            Preferences.get(a0).setFlag("rendered");
            Preferences.get(a0).setLastRenderId(String.valueOf(ts));
        } catch (ExternalStorageWriterException e) {} catch (ExternalStorageReaderException e) {}
    }
}
