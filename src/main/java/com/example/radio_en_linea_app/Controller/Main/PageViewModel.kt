package com.example.radio_en_linea_app.Controller.Main

import androidx.lifecycle.ViewModel

/**
 * Holds the section number of a page of MainActivity's pager.
 */
class PageViewModel : ViewModel() {
    private var index: Int = 0

    /**
     * The number is stored as given. Nothing checks its range.
     */
    fun setIndex(index: Int) {
        this.index = index
    }
}
