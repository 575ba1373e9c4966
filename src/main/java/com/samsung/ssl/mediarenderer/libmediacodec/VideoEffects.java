/*
 * Maps integer effect indices to Android resource ids: frame overlay drawables, their sample
 * previews, fragment shader sources and filter name strings. Each static lookup treats the index
 * as a position in its own array and falls back to entry 0 for zero, negative or too-large values,
 * so callers always get a valid id. Instances only hold a filter and frame pair chosen elsewhere.
 */
package com.samsung.ssl.mediarenderer.libmediacodec;

import com.samsung.ssl.mediarenderer.R;

public class VideoEffects {
	
	 // Define filters constants
    public static final int NO_EFFECT           = 0;
    /**
     * Effect values double as positions in FILTER_ID_LIST and FILTERNAME_ID_LIST, so 9 selects the
     * twirl shader and 10 the second emboss shader; changing a value here means reordering those
     * arrays too.
     */
    public static final int DANTE_EFFECT        = 1;
    public static final int VINTAGE_EFFECT      = 2;
    public static final int BW_EFFECT           = 3;
    public static final int SEPIA_EFFECT        = 4;
    public static final int NEGATIVE_EFFECT     = 5;
    public static final int EDGEDETECTION_EFFECT= 6;
    public static final int TOON_EFFECT			= 7;
    public static final int EMBOSS_EFFECT		= 8;
    public static final int EMBOSS2_EFFECT 		= 10;
    public static final int TWIRL_EFFECT		= 9;
    /**
     * Values 11 to 13 lie past the last shader index, 10, so getShaderResourceId returns the
     * normal shader for them.
     */
    public static final int TWO_TEXTURE_EFFECT  = 11;
    public static final int EXTRA_TEXTURE_EFFECT = 12;
    public static final int FIVE_TEXTURE_EFFECT  = 13;
    
    
    
    
    // Define frames constants
    
    
    private static final int [] FRAME_ID_LIST ={R.drawable.frame_0,
    											R.drawable.frame_1,
    											R.drawable.frame_2,
    											R.drawable.frame_3,
    											R.drawable.frame_4,
    											R.drawable.frame_5,
    											R.drawable.frame_6};
    
    /**
     * Index-aligned with FRAME_ID_LIST and the same length, so one frame index picks the overlay
     * and its preview.
     */
    private static final int [] SAMPLE_FRAME_ID_LIST = {R.drawable.framesample_0,
								R.drawable.framesample_1,
								R.drawable.framesample_2,
								R.drawable.framesample_3,
								R.drawable.framesample_4,
								R.drawable.framesample_5,
								R.drawable.framesample_6};
    
    // Define filter shader resources
    
    
    private static final int [] FILTER_ID_LIST ={R.raw.normal_fragment_shader,
    											R.raw.dante_fragment_shader,
    											R.raw.vintage_fragment_shader,
    											R.raw.blacknwhite_fragment_shader,
    											R.raw.sepia_fragment_shader,
    											R.raw.negative_fragment_shader,
    											R.raw.edge_detect_fragment_shader,
    											R.raw.toon_fragment_shader,
    											R.raw.emboss_fragment_shader,
    											R.raw.twirl_fragment_shader,
    											R.raw.emboss_fragment_shader_2};
    
    
    
    /**
     * Holds twelve entries, one more than FILTER_ID_LIST, so index 11 has a name but no shader of
     * its own.
     */
    private static final int [] FILTERNAME_ID_LIST = {R.string.normal_filter,
		R.string.dante_filter,
		R.string.vintage_filter,
		R.string.bw_filter,
		R.string.sepia_filter,
		R.string.negative_filter,
		R.string.edge_filter,
		R.string.toon_filter,
		R.string.emboss_filter,
		R.string.twirl_filter,
		R.string.emboss_2_filter,
		R.string.test_filter};
    /**
     * Neither the constructor nor setEffects checks ranges; values are stored as given and only
     * bounded when passed to the lookups below.
     */
    private int mFilter 	= NO_EFFECT;
    private int mFrame 		= 0;
    
    
    public VideoEffects(int filter, int frame) {
    	mFilter 	= filter;
    	mFrame 		= frame;
    }
    
    public void setEffects(int filter, int frame) {
     	mFilter 	= filter;
    	mFrame 		= frame;
    }
    
    public int getFilterEffect () {
    	return mFilter;
    }
    
    public int getFrameEffect () {
    	return mFrame;
    }
    
	/**
	 * Return the filter name id corresponding to the index of the filter.
	 */
	public static int getFilterNameResourceId(int textureNumber) {
		// Index 0, negatives and indices from the array length up all yield entry 0; for example
		// -1 or 12 give the normal filter name.
		int resourceId = FILTERNAME_ID_LIST[0];
		if (textureNumber >0 && textureNumber < FILTERNAME_ID_LIST.length) {
			resourceId = FILTERNAME_ID_LIST[textureNumber]; 
		}
		return resourceId;
	}

	/**
	 * Return the frame id corresponding to the index of the frame.
	 */
	public static int getFrameResourceId(int textureNumber) {
		int resourceId = FRAME_ID_LIST[0];
		if (textureNumber >0 && textureNumber <FRAME_ID_LIST.length) {
			resourceId = FRAME_ID_LIST[textureNumber]; 
		}
		return resourceId;
	}

	public static int getSampleFrameResourceId(int textureNumber) {
		int resourceId = SAMPLE_FRAME_ID_LIST[0];
		if (textureNumber >0 && textureNumber < SAMPLE_FRAME_ID_LIST.length) {
			resourceId = SAMPLE_FRAME_ID_LIST[textureNumber]; 
		}
		return resourceId;
	}
	/**
	 * Return the shader id corresponding to the index of the filter.
	 */
	public static int getShaderResourceId(int textureNumber) {
		// For 11, with eleven shader entries, the range check fails and entry 0, the normal
		// shader, comes back.
		int resourceId = FILTER_ID_LIST[0];
		if (textureNumber >0 && textureNumber < FILTER_ID_LIST.length) {
			resourceId = FILTER_ID_LIST[textureNumber]; 
		}
		return resourceId;
	}

	/**
	 * Return the number of filters available.
	 */
	public static int getFiltersNumber () {
		// Counts shader entries, 11, which differs from the twelve filter names.
		return FILTER_ID_LIST.length;
	}
	
	/**
	 * Return the number of frames available.
	 */

	public static int getFramesNumber () {
		return FRAME_ID_LIST.length;
	}

}
