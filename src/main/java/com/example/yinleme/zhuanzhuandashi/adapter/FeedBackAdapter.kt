/*
 * Binds a caller-owned list of ImageToPdfBean to a grid of item_feed_back cells. The adapter holds
 * that list by reference and does not copy it, so changes the caller makes show up once it
 * notifies the adapter. A cell whose url is empty shows the add_image drawable, and a tap on it
 * posts MainEvent("feedback_add") on the default EventBus. Any other cell loads its url through
 * ImageLoader with add_image as the fallback, and a tap hands the bean to the listener.
 */
package com.example.yinleme.zhuanzhuandashi.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.example.yinleme.qntpys.R
import com.example.yinleme.zhuanzhuandashi.bean.ImageToPdfBean

import org.greenrobot.eventbus.EventBus

import unnamed.ImageLoader
import unnamed.MainEvent

/** The feedback screenshots grid: one thumbnail per picked image, the last (empty url) cell adds more. */
class FeedBackAdapter(private val context: Context, private val data: MutableList<ImageToPdfBean>) :
    RecyclerView.Adapter<FeedBackAdapter.Holder>() {

    interface OnItemClickListener {
        fun onItemClick(itemData: ImageToPdfBean)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Stays null until setItemClickListener is called; until then, taps on filled cells do nothing
     * because of the safe call.
     */
    private var listener: OnItemClickListener? = null

    fun setItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_feed_back, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // The bean is captured here, so a later tap acts on the item this cell held when it was
        // bound.
        val item = data[position]
        val image = holder.itemView.findViewById<ImageView>(R.id.item_feed_back_image)
        // The add cell opens the picker through the screen's MainEvent subscriber
        if (item.url.isEmpty()) image.setImageResource(R.drawable.add_image) else ImageLoader.load(item.url, image, R.drawable.add_image)
        holder.itemView.setOnClickListener {
            if (item.url.isEmpty()) EventBus.getDefault().post(MainEvent("feedback_add")) else listener?.onItemClick(item)
        }
    }
}
