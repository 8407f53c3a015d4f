package com.joanzapata.pdfview.listener;

// Stand-in for the PDF view library's page listener, not the real one.

public interface OnPageChangeListener {
    // page counts from 1
    void onPageChanged(int page, int pageCount);
}
