/*
 * Treats the children of the view tagged "content" as pages and keeps one of them visible,
 * tracking its index. next and back step with wraparound, and displayViewAtIndex jumps to a given
 * page. Every change is reported through onViewChanged so subclasses can react.
 */
package com.mivenex.id.utils

import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.core.view.children
import androidx.fragment.app.Fragment

open class SequentialViewFragment: Fragment() {
    lateinit var viewList: List<View>
    private var activeIndex: Int = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The layout must contain a ViewGroup tagged "content" with at least one child, since
        // index 0 is accessed directly.
        val container = view.findViewWithTag<ViewGroup>("content")
        viewList = container.children.toList()
        activeIndex = 0

        viewList[activeIndex].visibility = View.VISIBLE
        for (i in activeIndex + 1 until viewList.size) {
            viewList[i].visibility = View.INVISIBLE
        }
        onViewChanged(activeIndex)
    }

    fun next() {
        viewList[activeIndex].visibility = View.INVISIBLE
        getViewInSequence(1).visibility = View.VISIBLE
    }

    fun last() {
        displayViewAtIndex(viewList.size - 1)
    }

    fun back() {
        viewList[activeIndex].visibility = View.INVISIBLE
        getViewInSequence(-1).visibility = View.VISIBLE
    }

    private fun getViewInSequence(steps: Int): View {
        var index = activeIndex + steps
        index = when {
            index < viewList.size && index >= 0 -> index
            // Wraparound: next() on the last of 4 pages lands on 0, and back() from 0 lands on
            // lastIndex + 0 = 3.
            steps > 0 -> 0 + (steps - 1)
            steps < 0 -> viewList.lastIndex + (steps + 1)
            else -> index
        }
        activeIndex = index
        // onViewChanged runs before the caller makes the returned view visible.
        onViewChanged(activeIndex)
        return viewList[activeIndex]
    }

    fun displayViewAtIndex(index: Int) {
        activeIndex = index
        // Joins the views after the index and those before it, e.g. index 1 of 4 hides 2, 3 and 0.
        val toHide = viewList.drop(activeIndex + 1) + viewList.dropLast(viewList.size - activeIndex)
        toHide.forEach { it.visibility = View.INVISIBLE }
        onViewChanged(activeIndex)
        viewList[activeIndex].visibility = View.VISIBLE
    }

    fun reset() {
        displayViewAtIndex(0)
    }

    open fun onViewChanged(index: Int) {}
}
