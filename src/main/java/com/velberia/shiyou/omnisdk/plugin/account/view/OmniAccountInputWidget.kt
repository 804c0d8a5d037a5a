/*
 * A FrameLayout that inflates its layout by resource name and wraps a text field plus an optional
 * clickable image on the right. It is configured once, at construction, from raw XML attributes
 * read by name. After that, callers read and write the text, show or hide the right image area,
 * set its click callback and watch text changes. Both shorter constructors delegate to the
 * three-argument one, which calls initialize, so every lateinit view is assigned before any public
 * method can run.
 */
package com.velberia.shiyou.omnisdk.plugin.account.view

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import com.velberia.shiyou.omnisdk.basic.getId
import com.velberia.shiyou.omnisdk.basic.getLayoutId
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE

/**
 *  账号输入框
 */
class OmniAccountInputWidget : FrameLayout {
    private val TAG: String = "OmniAccountInputWidget"
    private var layoutId: Int
    private lateinit var view: View
    private lateinit var rightImageViewContainer: RelativeLayout
    private lateinit var rightImageView: ImageView
    private lateinit var contentEt: EditText

    private var rightImageViewContainerClickListener: ((widget: RelativeLayout) -> Unit)? = null

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attributeSet: AttributeSet?) : this(context, attributeSet, 0)
    constructor(
        context: Context,
        attributeSet: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attributeSet, defStyleAttr) {
        // Must be set before initialize, which inflates this layout id.
        layoutId = "omni_account_input_widget".getLayoutId(context)

        initialize(attributeSet)
    }

    private fun initialize(attributeSet: AttributeSet?) {
        view =
            (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                layoutId,
                this,
                true
            )
        rightImageViewContainer =
            view.findViewById("omni_account_input_widget_right_iv_container".getId(context))
        rightImageView = view.findViewById("omni_account_input_widget_right_iv".getId(context))
        contentEt = view.findViewById("omni_account_input_widget_et".getId(context))

        // Defaults used when an attribute is missing or unparsable. A zero image id means "none".
        var inputContentType = CONTENT_TYPE_EMAIL
        var backgroundImage = 0
        var rightImage = 0 //如果没有右侧的显示图片，当前的容器会被隐藏
        var inputHintText: String = ""
        //初始化属性
        val len = attributeSet?.attributeCount ?: 0
        // Attributes are matched by bare name, ignoring namespace. A null attribute set gives a
        // count of zero, so defaults apply.
        if (len > 0) {
            for (index in 0 until len) {
                val name = attributeSet?.getAttributeName(index) ?: ""
                val value = attributeSet?.getAttributeValue(index) ?: ""
                when (name) {
                    "input_hint_text" -> if (toResourceId(value) > 0) {
                        inputHintText = try {
                            context.getString(toResourceId(value))
                        } catch (e: Exception) {
                            if (DEBUG_MODE) {
                                e.printStackTrace()
                            }
                            ""
                        }
                    }
                    "input_background_image" -> backgroundImage = toResourceId(value)
                    "input_right_image" -> rightImage = toResourceId(value)
                    "input_content_type" -> inputContentType = try {
                        // A non-numeric value falls back to email rather than plain text.
                        value.toInt()
                    } catch (e: Exception) {
                        if (DEBUG_MODE) {
                            e.printStackTrace()
                        }
                        CONTENT_TYPE_EMAIL
                    }
                }
            }
        }

        //设置背景图片
        if (backgroundImage > 0) {
            // Applied to the inflated root view, not to the text field.
            try {
                view.setBackgroundResource(backgroundImage)
            } catch (e: Exception) {
                if (DEBUG_MODE) {
                    e.printStackTrace()
                }
            }
        }
        //设置输入类型
        contentEt.inputType = when (inputContentType) {
            // Maps the companion constants to keyboard types. For example, 2 gives a phone keypad,
            // and any other number, such as 5, gives plain text.
            CONTENT_TYPE_PASSWORD -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            CONTENT_TYPE_EMAIL -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
            CONTENT_TYPE_PHONE -> InputType.TYPE_CLASS_PHONE
            else -> InputType.TYPE_CLASS_TEXT
        }
        //设置提示文案
        if (inputHintText.isNotBlank()) {
            contentEt.hint = inputHintText
        }

        //设置默认值
        rightImageViewContainer.visibility = View.GONE
        //设置右侧的效果图
        if (rightImage > 0) {
            // The container was hidden just above and is shown only when a right image id was
            // parsed.
            try {
                rightImageViewContainer.visibility = View.VISIBLE
                rightImageView.setBackgroundResource(rightImage)
                // The listener field is read at click time, so a callback set after construction
                // still fires. Until one is set, clicks do nothing. This handler is attached only
                // when a right image was configured.
                rightImageViewContainer.setOnClickListener {
                    rightImageViewContainerClickListener?.invoke(rightImageViewContainer)
                }
            } catch (e: Exception) {
                if (DEBUG_MODE) {
                    e.printStackTrace()
                }
            }

        }
    }

    /**
     * 将image转换为资源id
     */
    private fun toResourceId(value: String): Int {
        var ret = 0
        try {
            // Strips every "@" and parses the rest. "@12345" gives 12345, while a non-numeric
            // reference gives 0, which callers treat as absent.
            ret = value.replace("@", "").toInt()
        } catch (e: Exception) {
            if (DEBUG_MODE) {
                e.printStackTrace()
            }
        } catch (e: Error) {
            if (DEBUG_MODE) {
                e.printStackTrace()
            }
        }
        return ret
    }


    public fun setContent(content: String) {
        contentEt.setText(content)
    }

    public fun getContent(): String {
        return contentEt.text.toString()
    }

    /**
     * GONE removes the container from layout entirely, not just from view.
     */
    public fun hideRightImageViewContainer(hidden: Boolean) {
        if (hidden) {
            rightImageViewContainer.visibility = View.GONE
        } else {
            rightImageViewContainer.visibility = View.VISIBLE
        }
    }

    public fun setRightImageViewContainerClickListener(listener: (widget: RelativeLayout) -> Unit) {
        this.rightImageViewContainerClickListener = listener
    }


    /**
     * Each call adds another watcher without removing earlier ones. The callback receives the full
     * text after every change.
     */
    public fun setTextWatcher(changed: (text: String) -> Unit) {
        contentEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    changed(s.toString())
                }
            }

        })
    }

    /**
     * Valid values for the input_content_type attribute.
     */
    companion object {
        const val CONTENT_TYPE_PASSWORD = 0
        const val CONTENT_TYPE_EMAIL = 1
        const val CONTENT_TYPE_PHONE = 2
    }
}
