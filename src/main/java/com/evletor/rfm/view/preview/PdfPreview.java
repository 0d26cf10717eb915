/*
 * Renders pages of a PDF file into an image view with previous and next buttons, a page label and
 * a loading spinner. Both constructors look up the same view ids; the first inflates the layout
 * into a container whose visibility show and hide toggle, and the second binds views already
 * inflated and leaves container null. Each load closes the previous renderer before opening a new
 * one, so at most one PdfPageRenderer is held, and hide closes it and drops it.
 */
package com.evletor.rfm.view.preview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletor.animation.LoadingSpinner;
import com.evletor.js.JsPredicate;
import com.evletor.media.PdfPageRenderer;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.free.R;

/**
 * <b>Usage</b> : Show PDF page as image
 *
 */
public class PdfPreview
{
	private final ViewGroup container;
	private final ImageView pageImage;
	private final ImageView previousButton;
	private final ImageView nextButton;
	private final TextView pageLabel;
	private final LoadingSpinner progressIndicator;
	private com.evletor.media.PdfPageRenderer pdfRenderer;

	public PdfPreview(Context context, ViewGroup container)
	{
		this.container = container;

		View rootView = LayoutInflater.from(context).inflate(R.layout.preview_pdf, this.container);
		pageImage = (ImageView)rootView.findViewById(R.id.image);
		previousButton = (ImageView)rootView.findViewById(R.id.imagePdfPrevious);
		nextButton = (ImageView)rootView.findViewById(R.id.imagePdfNext);
		pageLabel = (TextView)rootView.findViewById(R.id.textPdf);
		progressIndicator = new LoadingSpinner(rootView.findViewById(R.id.jsLayoutProgress), true);
	}

	/**
	 * Binds to an already inflated view, without a container
	 */
	public PdfPreview(View rootView)
	{
		this.container = null;
		pageImage = (ImageView)rootView.findViewById(R.id.image);
		previousButton = (ImageView)rootView.findViewById(R.id.imagePdfPrevious);
		nextButton = (ImageView)rootView.findViewById(R.id.imagePdfNext);
		pageLabel = (TextView)rootView.findViewById(R.id.textPdf);
		progressIndicator = new LoadingSpinner(rootView.findViewById(R.id.jsLayoutProgress), true);
	}

	public boolean show(Item item)
	{
		return load(item, null);
	}

	public boolean load(final Item item, final uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener listener)
	{
		// Stays true unless the file fails to open.
		boolean result = true;
		if (container != null)
			container.setVisibility(View.VISIBLE);

		if (pdfRenderer != null)
			pdfRenderer.close();
		pdfRenderer = new com.evletor.media.PdfPageRenderer(true, pageImage, previousButton, nextButton, pageLabel, progressIndicator);
		// On success page 0 is shown; on failure hide closes the renderer just created and clears
		// it, and false is returned.
		if (pdfRenderer.open(item.getFile())) {
			pdfRenderer.showPage(0, new JsPredicate()
			{
				@Override
				public boolean test(Object... args) {
					// Zoom handling is attached to the page image from this callback and given the
					// caller's tap listener, which is null when reached through show.
					final uk.co.senab.photoview.PhotoViewAttacher loader = new uk.co.senab.photoview.PhotoViewAttacher(pageImage, true);
					loader.setScaleType(ImageView.ScaleType.FIT_CENTER);
					loader.setOnViewTapListener(listener);

					return false;
				}
			});
		}
		else {
			hide();
			result = false;
		}

		return result;
	}

	public void hide()
	{
		if (container != null)
			container.setVisibility(View.GONE);

		if (pdfRenderer != null) {
			pdfRenderer.close();
			pdfRenderer = null;
		}
	}
}
