/*
 * Builds JavaScript snippets that each call publish with an event name ('setupMask',
 * 'setupCutouts' or 'updateFeedback') and an object literal written out as text. The mask, cutout
 * and colour builders always return exactly one such call. The two feedback builders can also
 * return an empty builder or null when given no geometry. Cutout geometry, feedback rectangles and
 * feedback points arrive in device pixels and are divided by the display density, so the script
 * receives density-independent units. Values are appended as they are, and string values are only
 * wrapped in single quotes.
 */
package io.anyline.util;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import at.bravalia.anyline.camera.AnylineViewConfig;
import at.bravalia.anyline.camera.VisualFeedbackConfig;

import io.anyline.view.CutoutConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Generates the JavaScript required for most Anyline functionalities
 *
 */
public class JSUtil {
	public static StringBuilder setupMask(AnylineViewConfig anylineViewConfig) {
		// Sends only the colour and alpha of the area outside the cutout; the AnylineViewConfig
		// and CutoutConfig overloads produce the same text from their respective getters.
		return new StringBuilder("publish('setupMask', {outerColor:'").append(anylineViewConfig.getCutoutOuterColorString()).append("',outerAlpha:").append(anylineViewConfig.getAlphaFactor()).append("});");
	}

	public static StringBuilder setupMask(CutoutConfig cutoutConfig) {
		return new StringBuilder("publish('setupMask', {outerColor:'").append(cutoutConfig.getCutoutOuterColorString()).append("',outerAlpha:").append(cutoutConfig.getAlphaFactor()).append("});");
	}

	/**
	 * Only the visibility flag changes. The trailing commas inside the object and the array are
	 * kept in the emitted text.
	 */
	public static StringBuilder updateCutout(String cutoutId, boolean isVisible) {

		return new StringBuilder("publish('setupCutouts', [{id:'")
				.append(cutoutId).append("',")
				.append("visible: " + isVisible + ",")
				.append("},]);");
	}

	public static StringBuilder setupDelayTime(double delayTime, String cutoutId) {
		StringBuilder config = new StringBuilder("publish('setupCutouts', [{id:'");
		config.append(cutoutId).append("',");

		// A delay of NaN or zero leaves the cutout with only its id, so neither the inactive
		// stroke colour nor a delay is sent.
		if (Double.isNaN(delayTime) || delayTime == 0.0) {
			// do nothing, don't change color of inactive cutout
		} else {
			// The inactive stroke colour is fixed here and is not read from any config. A delay of
			// 1.5, for example, yields "inactiveStrokeColor:'99c4c4c4',delay:1.5".
			config.append("inactiveStrokeColor:'99c4c4c4',")
					.append("delay:")
					.append(delayTime);
		}

		config.append("}]);");
		return config;
	}

	public static StringBuilder setupConfig(Context context, String cutoutId, AnylineViewConfig anylineViewConfig, VisualFeedbackConfig visualFeedbackConfig, Rect cutoutRect) {
		// Rect fields are ints and density is a float, so the division happens in float before
		// rounding. For example, bottom 901 at density 3.0 gives 300.33, which rounds to 300.
		int cutoutBottom = Math.round(cutoutRect.bottom / context.getResources().getDisplayMetrics().density);
		int cutoutTop = Math.round(cutoutRect.top / context.getResources().getDisplayMetrics().density);
		int cutoutLeft = Math.round(cutoutRect.left / context.getResources().getDisplayMetrics().density);
		int cutoutRight = Math.round(cutoutRect.right / context.getResources().getDisplayMetrics().density);

		StringBuilder config = new StringBuilder("publish('setupCutouts', [{id:'");
		config.append(cutoutId).append("',visible:true, ");

		// Each optional animation key is written only when its style is non-null, so the script
		// receives no animation key at all rather than a null value.
		if (anylineViewConfig.getCutoutAnimationStyle() != null) {
			config.append("animation:'")
					.append(anylineViewConfig.getCutoutAnimationStyle())
					.append("',");
		}
		config.append("scanFeedback:{");
		if (visualFeedbackConfig.getAnimationStyle() != null) {
			config.append("animation:'")
					.append(visualFeedbackConfig.getAnimationStyle())
					.append("',");
		}
		// The scanFeedback block takes its stroke and corner sizes in pixels from
		// VisualFeedbackConfig. The rect block holds the density-scaled cutout edges. The cutout's
		// own radius, stroke colour and stroke width follow after the rect block.
		config.append("strokeWidth:")
				.append(visualFeedbackConfig.getStrokeWidthInPix(context))
				.append(",cornerRadius:")
				.append(visualFeedbackConfig.getCornerRadiusInPix(context))
				.append(",duration:")
				.append(visualFeedbackConfig.getAnimationDuration())
				.append(",fillColor:'")
				.append(visualFeedbackConfig.getFillColorString())
				.append("',strokeColor:'")
				.append(visualFeedbackConfig.getStrokeColorString())
				.append("',feedbackStyle:'")
				.append(visualFeedbackConfig.getFeedbackStyle())
				.append("',},rect:{bottom:")
				.append(cutoutBottom)
				.append(",top:")
				.append(cutoutTop)
				.append(",left:")
				.append(cutoutLeft)
				.append(",right:")
				.append(cutoutRight)
				.append("},cornerRadius:")
				.append(anylineViewConfig.getCutoutCornerRadiusInPix(context))
				.append(",strokeColor: '")
				.append(anylineViewConfig.getCutoutStrokeColorString())
				.append("',strokeWidth:")
				.append(anylineViewConfig.getCutoutStrokeWidthInPix(context))
				.append(",");

		// Appended last with its own trailing comma, so the object still closes validly when this
		// key is absent.
		if (anylineViewConfig.getCutoutFeedbackStrokeColorString() != null) {
			config.append("feedbackStrokeColor:'")
					.append(anylineViewConfig.getCutoutFeedbackStrokeColorString())
					.append("',");
		}

		config.append("}]);");

		return config;
	}

	public static StringBuilder setupConfig(Context context, String cutoutId, CutoutConfig cutoutConfig, VisualFeedbackConfig visualFeedbackConfig, Rect cutoutRect) {
		// The same density conversion as the AnylineViewConfig overload: pixel edges divided by
		// density, then rounded to ints.
		int cutoutBottom = Math.round(cutoutRect.bottom / context.getResources().getDisplayMetrics().density);
		int cutoutTop = Math.round(cutoutRect.top / context.getResources().getDisplayMetrics().density);
		int cutoutLeft = Math.round(cutoutRect.left / context.getResources().getDisplayMetrics().density);
		int cutoutRight = Math.round(cutoutRect.right / context.getResources().getDisplayMetrics().density);

		StringBuilder config = new StringBuilder("publish('setupCutouts', [{id:'");
		config.append(cutoutId).append("',visible:true, ");

		// Here the configured style value itself is never sent. Only its presence matters.
		if (cutoutConfig.getAnimationStyle() != null) {
			// any configured cutout animation is rendered as a fade
			config.append("animation:'fade',");
		}
		config.append("scanFeedback:{");
		if (visualFeedbackConfig.getAnimationStyle() != null) {
			config.append("animation:'").append(visualFeedbackConfig.getAnimationStyle()).append("',");
		}

		// Unlike the AnylineViewConfig overload, this one always adds a fixed timeout of 1000 and
		// a transitionDuration of '0.0s' to the scanFeedback block.
		config.append("timeout: 1000, transitionDuration:'0.0s', strokeWidth:")
				.append(visualFeedbackConfig.getStrokeWidthInPix(context))
				.append(",cornerRadius:")
				.append(visualFeedbackConfig.getCornerRadiusInPix(context))
				.append(",duration:")
				.append(visualFeedbackConfig.getAnimationDuration())
				.append(",fillColor:'")
				.append(visualFeedbackConfig.getFillColorString())
				.append("',strokeColor:'")
				.append(visualFeedbackConfig.getStrokeColorString())
				.append("',feedbackStyle:'")
				.append(visualFeedbackConfig.getFeedbackStyle())
				.append("',},rect:{bottom:")
				.append(cutoutBottom)
				.append(",top:")
				.append(cutoutTop)
				.append(",left:")
				.append(cutoutLeft)
				.append(",right:")
				.append(cutoutRight)
				.append("},cornerRadius:")
				.append(cutoutConfig.getCornerRadiusInPix(context))
				.append(",strokeColor: '")
				.append(cutoutConfig.getCutoutStrokeColorString())
				.append("',strokeWidth:")
				.append(cutoutConfig.getCutoutStrokeWidthInPix(context))
				.append(",");

		if (cutoutConfig.getFeedbackStrokeColorString() != null) {
			// This key carries no trailing comma, so it must stay the last property before the
			// closing brace.
			config.append("feedbackStrokeColor:'").append(cutoutConfig.getFeedbackStrokeColorString()).append("'");
		}
		config.append("}]);");

		return config;
	}

	/**
	 * Sets up the feedback for the ScanView
	 * 
	 * @return a StringBuilder containing the JavaScript code to update the feedback
	 */
	public static StringBuilder updateFeedback(ArrayList<RectF> feedbackRects, Context context, String cutoutId) {

		StringBuilder feedback = new StringBuilder();
		// A null list yields an empty builder, and an empty list yields null. Callers must handle
		// both outcomes.
		if (feedbackRects == null) {
			return feedback;
		}

		feedback.append("publish('updateFeedback', {");
		feedback.append("'" + cutoutId + "': [ ");
		// Setting feedback to null here is safe only because the append at the end is guarded by
		// the same size check.
		if (feedbackRects.size() == 0) feedback = null;
		else {
			for (RectF rect : feedbackRects) {
				if (feedbackRects.size() > 0) {
					// Each rect becomes y, x, width and height divided by density. For example,
					// RectF(30,60,330,160) at density 2 gives y:30.0, x:15.0, width:150.0,
					// height:50.0.
					feedback.append("{y:").append(String.valueOf(rect.top / context.getResources().getDisplayMetrics().density))
							.append(", x:").append(String.valueOf(rect.left / context.getResources().getDisplayMetrics().density))
							.append(", width:").append(String.valueOf((rect.right - rect.left) / context.getResources().getDisplayMetrics().density))
							.append(", height:").append(String.valueOf((rect.bottom - rect.top) / context.getResources().getDisplayMetrics().density))
							.append("},");
				}
			}
			// Removes the comma after the last rect object so the array closes as "...}] });".
			feedback.setLength(feedback.length() - 1); // Remove the last ,
		}

		if (feedbackRects.size() != 0) feedback.append("] });");
		return feedback;
	}


	/**
	 * Sets up the feedback for the ScanView
	 *
	 * @return a StringBuilder containing the JavaScript code to update the feedback
	 */
	public static StringBuilder updateFeedbackShape(List<PointF> pointFs, Context context, String cutoutId) {
		StringBuilder feedback = new StringBuilder();
		// Null or empty input returns an empty builder, so nothing is published for a shape
		// without points.
		if (pointFs == null || pointFs.size() == 0) {
			return feedback;
		}

		feedback.append("publish('updateFeedback', { ");
		feedback.append("'" + cutoutId + "': [{ points: [");
		if (pointFs.size() == 0) feedback = null;
		else {
			for (PointF pointf : pointFs) {
				// Each point becomes an [x,y] pair in density-independent units. For example,
				// (90,120) at density 3 gives "[30.0,40.0]".
				feedback.append("[")
						.append(String.valueOf(pointf.x / context.getResources().getDisplayMetrics().density))
						.append(",").append(
								String.valueOf(pointf.y / context.getResources().getDisplayMetrics().density)+"],");
			}

			feedback.setLength(feedback.length() - 1); // Remove the last ,
			// Closes the points array, the single shape object, the cutout's array and the publish
			// payload.
			feedback.append("]}]});");

		}

		return feedback;
	}


	/**
	 * Re-sends only the feedback fill and stroke colours for the cutout and keeps it visible.
	 * Other scanFeedback settings are not included.
	 */
	public static StringBuilder updateDocumentColorsFeedback(VisualFeedbackConfig feedbackConfig, String cutoutId) {
		StringBuilder config = new StringBuilder("publish('setupCutouts', [{id:'");
		config.append(cutoutId).append("',visible:true, ");
		config.append("scanFeedback:{");
		config.append("fillColor:'")
				.append(feedbackConfig.getFillColorString())
				.append("',strokeColor:'")
				.append(feedbackConfig.getStrokeColorString())
				.append("',}},]);");

		return config;
	}
}
