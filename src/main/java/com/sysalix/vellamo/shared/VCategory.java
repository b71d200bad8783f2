package com.sysalix.vellamo.shared;

import com.sysalix.skunkworks.utils.Logger;

/**
 * Benchmark categories. Five HTML5 entries map to the browser chapter, five METAL entries map to
 * the metal chapter, and EXTRAS maps to its own chapter.
 */
public enum VCategory {
	HTML5_RENDERING,
	HTML5_USEREXPERIENCE,
	HTML5_JAVASCRIPT,
	HTML5_NETWORKING,
	HTML5_FUTURE,
	
	METAL_CPU,
	METAL_MCORE,
	METAL_MEMORY,
	METAL_STORAGE,
	METAL_VCALLS,
	
	EXTRAS;
	
	/**
	 * Every constant has a case. The default branch, which logs and returns null, is reached only
	 * if a constant is added without one.
	 */
	public String toPrettyString() {
		String niceString = null;
		switch (this) {
		case HTML5_RENDERING:
			niceString = "Rendering";
			break;
		case HTML5_USEREXPERIENCE:
			niceString = "User Experience";
			break;
		case HTML5_JAVASCRIPT:
			niceString = "Javascript";
			break;
		case HTML5_NETWORKING:
			niceString = "Networking";
			break;
		case HTML5_FUTURE:
			niceString = "Advanced";
			break;

		case METAL_CPU:
			niceString = "CPU";
			break;
		case METAL_MCORE:
			niceString = "Multi Core";
			break;
		case METAL_MEMORY:
			niceString = "Memory";
			break;
		case METAL_STORAGE:
			niceString = "Storage";
			break;
		case METAL_VCALLS:
			niceString = "Virtual Functions";
			break;
			
		case EXTRAS:
			niceString = "Extras";
			break;
			
		default:
			Logger.apierror("BenchmarkCategory.toPrettyString: mapping undefined for " + 
					this.toString());
			break;
		} 
		return niceString;
	}

	/**
	 * Groups categories into chapters by prefix. The default yields SPECIAL_CHAPTER_NULL and logs,
	 * so a constant added without a case does not return null.
	 */
	public VChapter toChapter() {
		VChapter _chapter;
		switch (this) {
		case HTML5_RENDERING:
		case HTML5_USEREXPERIENCE:
		case HTML5_JAVASCRIPT:
		case HTML5_NETWORKING:
		case HTML5_FUTURE:
			_chapter = VChapter.CHAPTER_BROWSER;
			break;
			
		case METAL_CPU:
		case METAL_MCORE:
		case METAL_MEMORY:
		case METAL_STORAGE:
		case METAL_VCALLS:
			_chapter = VChapter.CHAPTER_METAL;
			break;
			
		case EXTRAS:
			_chapter = VChapter.SPECIAL_CHAPTER_OTHER;
			break;
			
		default:
			_chapter = VChapter.SPECIAL_CHAPTER_NULL;
			Logger.apierror("BenchmarkCategory.toChapter: mapping undefined");
			break;
		}
		
		return _chapter;
	}
}
