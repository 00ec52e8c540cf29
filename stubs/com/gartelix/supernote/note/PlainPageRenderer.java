/*
 * Part of the note-app stand-in (see NoteAppHost): the plain renderer behind its image calls. It
 * draws on an android.graphics.Bitmap: a white background, optionally the page's template image
 * (a system template's preview drawable from the app's resources, or a custom template's image
 * file) stretched over the page, then each element in page coordinates: a stroke's points as a
 * polyline, a title's, text box's or link's rect as an outline, a geometry's points as a polyline
 * (filled for a fill) and its ellipse as an oval, an inserted image decoded into its rect. No
 * text, pressure or pen shapes are drawn. The caller sets the canvas's scale and offset. Under
 * Robolectric the pixels are only drawn in its NATIVE graphics mode; in the LEGACY mode the PNG
 * is still written but blank.
 */
package com.gartelix.supernote.note;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.gartelix.supernote.plugincommon.data.common.trail.Element;
import com.gartelix.supernote.plugincommon.data.common.trail.Geometry;
import com.gartelix.supernote.plugincommon.data.common.trail.Stroke;
import com.gartelix.supernote.pluginlib.bean.NoteTemplate;
import com.gartelix.supernote.pluginlib.utils.FileUtils;
import com.gartelix.supernote.pluginlib.utils.TemplateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

final class PlainPageRenderer {

    private final Context mContext;

    PlainPageRenderer(Context context) {
        mContext = context;
    }

    /**
     * A white bitmap of the size (each side at least 1).
     */
    static Bitmap blank(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.WHITE);
        return bitmap;
    }

    /**
     * Draws the template over the page rect (0, 0, pageWidth, pageHeight) in the canvas's
     * coordinates: type 0 a system template by name (its upright or sideways preview drawable),
     * type 1 the image file at path. Nothing is drawn when the image cannot be found or decoded.
     */
    void drawTemplate(Canvas canvas, String name, int type, String path, boolean horizontal, float pageWidth, float pageHeight) {
        Bitmap image = null;
        if (type == 1) {
            image = decodeFile(path);
        } else if (mContext != null && name != null) {
            for (NoteTemplate template : TemplateUtils.getTemplateList()) {
                if (template.getName().equals(name)) {
                    String resName = horizontal ? template.getHUri() : template.getVUri();
                    int id = mContext.getResources().getIdentifier(resName, "drawable", mContext.getPackageName());
                    if (id != 0) {
                        try {
                            image = BitmapFactory.decodeResource(mContext.getResources(), id);
                        } catch (RuntimeException e) {
                            image = null;
                        }
                    }
                    break;
                }
            }
        }
        if (image != null) {
            canvas.drawBitmap(image, null, new RectF(0, 0, pageWidth, pageHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
        }
    }

    /**
     * Decodes an image file (PNG, JPEG, WEBP), or null.
     */
    static Bitmap decodeFile(String path) {
        if (path == null) {
            return null;
        }
        try {
            byte[] bytes = Files.readAllBytes(new File(path).toPath());
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Draws the image file into rect; nothing when it cannot be decoded.
     */
    static void drawImage(Canvas canvas, String path, Rect rect) {
        Bitmap image = decodeFile(path);
        if (image != null && rect != null) {
            canvas.drawBitmap(image, null, new RectF(rect), new Paint(Paint.FILTER_BITMAP_FLAG));
        }
    }

    /**
     * Draws one element with lines lineWidth wide (in the canvas's units).
     */
    static void drawElement(Canvas canvas, Element element, float lineWidth, int fillGeometryType) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        Stroke stroke = element.getStroke();
        if (stroke != null && stroke.getPoints() != null) {
            paint.setColor(opaque(stroke.getPenColor()));
            int[] points = stroke.getPoints();
            if (points.length >= 4) {
                Path path = new Path();
                path.moveTo(points[0], points[1]);
                for (int i = 2; i + 1 < points.length; i += 2) {
                    path.lineTo(points[i], points[i + 1]);
                }
                canvas.drawPath(path, paint);
            } else if (points.length >= 2) {
                canvas.drawPoint(points[0], points[1], paint);
            }
        }
        paint.setColor(Color.BLACK);
        if (element.getTitle() != null && element.getTitle().getRect() != null) {
            canvas.drawRect(element.getTitle().getRect(), paint);
        }
        if (element.getTextBox() != null && element.getTextBox().getRect() != null) {
            canvas.drawRect(element.getTextBox().getRect(), paint);
        }
        if (element.getLink() != null && element.getLink().getRect() != null) {
            canvas.drawRect(element.getLink().getRect(), paint);
        }
        Geometry geometry = element.getGeometry();
        if (geometry != null) {
            paint.setColor(opaque(geometry.getPenColor()));
            boolean fill = geometry.getType() == fillGeometryType;
            if (fill) {
                paint.setStyle(Paint.Style.FILL);
            }
            float[] points = geometry.getPoints();
            if (points != null && points.length >= 4) {
                Path path = new Path();
                path.moveTo(points[0], points[1]);
                for (int i = 2; i + 1 < points.length; i += 2) {
                    path.lineTo(points[i], points[i + 1]);
                }
                if (fill) {
                    path.close();
                }
                canvas.drawPath(path, paint);
            }
            if (geometry.getEllipseMajorAxisRadius() > 0 || geometry.getEllipseMinorAxisRadius() > 0) {
                float cx = geometry.getEllipseCenterX();
                float cy = geometry.getEllipseCenterY();
                float a = geometry.getEllipseMajorAxisRadius();
                float b = geometry.getEllipseMinorAxisRadius();
                canvas.save();
                canvas.rotate(geometry.getEllipseAngle(), cx, cy);
                canvas.drawOval(new RectF(cx - a, cy - b, cx + a, cy + b), paint);
                canvas.restore();
            }
        }
    }

    /**
     * A pen colour without alpha (0 is black) is drawn opaque.
     */
    private static int opaque(int color) {
        return (color >>> 24) == 0 ? (0xFF000000 | color) : color;
    }

    /**
     * Writes the bitmap to path, creating its directory: JPEG for a ".jpg" or ".jpeg" path, else
     * PNG through FileUtils.saveBitmapToPng. False when it cannot be written.
     */
    static boolean write(Bitmap bitmap, String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        String lower = path.toLowerCase();
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                return false;
            }
        }
        return FileUtils.saveBitmapToPng(bitmap, path) && file.isFile();
    }
}
