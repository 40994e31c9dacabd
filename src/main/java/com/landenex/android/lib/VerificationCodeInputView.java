/*
 * Custom view that combines a digit-only code field with a send button that locks during a
 * countdown. The constructors inflate the layout and wire up the field and button. Each edit runs
 * validateInput, which sets or clears the layout's error text. Pressing the button asks the
 * registered listener to send and starts the countdown only when the listener agrees. The
 * countdown is the only shared state: a non-null countDownTimer means the button is locked, and
 * finishing, cancelling or detaching the view clears it and restores the button.
 */
package com.landenex.android.lib;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.regex.Pattern;

/**
 * 验证码输入和发送自定义View
 * 功能：
 * 1. 6位数字验证码输入（带校验）
 * 2. 发送验证码按钮
 * 3. 60秒倒计时防重发
 *
 * 使用示例：
 * VerificationCodeInputView codeInput = findViewById(R.id.codeInput);
 * codeInput.setOnSendCodeListener(() -> sendVerificationCode());
 * codeInput.setHint("验证码");
 *
 * // 获取验证码
 * String code = codeInput.getVerificationCode();
 *
 * // 检查输入是否有效
 * if (codeInput.isValid()) {
 *     // 验证码有效
 * }
 */
public class VerificationCodeInputView extends FrameLayout {

    // 常量定义
    private static final int VERIFICATION_CODE_LENGTH = 6;
    /**
     * A sixty-second lock with one tick per second, used by startCountDown.
     */
    private static final long COUNT_DOWN_TIME = 60 * 1000; // 60秒
    private static final long COUNT_DOWN_INTERVAL = 1000; // 1秒

    // UI组件
    private TextInputLayout textInputLayout;
    private TextInputEditText editText;
    private Button sendButton;

    // 倒计时
    private CountDownTimer countDownTimer;

    // 发送验证码回调接口
    public interface OnSendCodeListener {
        /**
         * 验证码发送触发
         * @return true 允许发送，false 不允许发送
         */
        boolean onSendCode();
    }

    // 发送验证码监听器
    private OnSendCodeListener sendCodeListener;

    /**
     * Every constructor ends in initView, so the child views exist before any public setter is
     * called.
     */
    public VerificationCodeInputView(Context context) {
        super(context);
        initView(context);
    }

    public VerificationCodeInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public VerificationCodeInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * 初始化view
     */
    private void initView(Context context) {
        // 加载布局
        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching to this view makes the inflated layout its children, so the findViewById calls
        // below can find the field and button; the layout must contain the ids text_input_layout,
        // edit_text and btn_send_code.
        inflater.inflate(R.layout.landenex_view_verification_code_input, this, true);

        // 初始化组件
        textInputLayout = findViewById(R.id.text_input_layout);
        editText = findViewById(R.id.edit_text);
        sendButton = findViewById(R.id.btn_send_code);

        // 配置输入框
        setupInputField();

        // 配置发送按钮
        setupSendButton();
    }

    /**
     * 配置输入框
     */
    private void setupInputField() {
        // 设置输入类型为数字
        editText.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);

        // 设置最大长度
        editText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(VERIFICATION_CODE_LENGTH)
        });

        // 添加实时校验
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, including the setText calls made by clearVerificationCode
                // and setVerificationCode.
                validateInput(s);
            }
        });
    }

    /**
     * 配置发送按钮
     */
    private void setupSendButton() {
        // Clicks are ignored while a timer exists, on top of the button being disabled during the
        // countdown.
        sendButton.setOnClickListener(v -> {
            // 检查是否正在倒计时
            if (isCountingDown()) {
                return;
            }

            // 触发发送验证码
            sendVerificationCode();
        });
    }

    /**
     * 校验输入内容
     */
    private void validateInput(Editable s) {
        // Examples: "" clears the error, "12a" shows the only-digits error, "1234" clears it, and
        // "123456" is checked against the six-digit pattern; lengths above six return with the
        // error left as it was.
        String text = s.toString();

        if (text.isEmpty()) {
            // 输入为空时清除错误
            textInputLayout.setError(null);
            return;
        }

        // 如果输入长度等于目标长度，校验是否符合6位数字格式
        if (text.length() == VERIFICATION_CODE_LENGTH) {
            // Built as ^\d{6}$, so it matches exactly six digits with nothing before or after.
            String pattern = "^\\d{" + VERIFICATION_CODE_LENGTH + "}$";
            if (!Pattern.compile(pattern).matcher(text).matches()) {
                textInputLayout.setError(getContext().getString(R.string.verification_code_error));
            } else {
                textInputLayout.setError(null);
            }
            return;
        }

        // 如果输入长度超过目标长度，不进行校验
        if (text.length() >= VERIFICATION_CODE_LENGTH) {
            return;
        }

        // 如果输入长度小于目标长度，只校验是否全部为数字
        String pattern = "^\\d+$";
        if (!Pattern.matches(pattern, text)) {
            textInputLayout.setError(getContext().getString(R.string.only_digits_allowed));
        } else {
            textInputLayout.setError(null);
        }
    }

    /**
     * 开始倒计时，禁用发送按钮
     */
    private void startCountDown() {
        // Both enabled and clickable are turned off here, and resetButton turns both back on.
        sendButton.setEnabled(false);
        sendButton.setClickable(false);

        countDownTimer = new CountDownTimer(COUNT_DOWN_TIME, COUNT_DOWN_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division drops the remainder, so 59,600 ms shows as 59 seconds; the
                // format string takes this one numeric argument.
                long seconds = millisUntilFinished / 1000;
                sendButton.setText(String.format(getContext().getString(R.string.resend_after_seconds), seconds));
            }

            @Override
            public void onFinish() {
                resetButton();
                // Clearing the field is what makes isCountingDown false again, so the next click
                // can send.
                countDownTimer = null;
            }
        }.start();
    }

    /**
     * 重置按钮状态
     */
    private void resetButton() {
        sendButton.setEnabled(true);
        sendButton.setClickable(true);
        sendButton.setText(R.string.send_code);
    }

    /**
     * 触发发送验证码，监听器允许时开始倒计时
     */
    public void sendVerificationCode() {
        if (sendCodeListener != null) {
            // A false return leaves the button enabled so the user can retry; with no listener
            // set, a toast is shown and nothing is sent.
            if (sendCodeListener.onSendCode()) {
                startCountDown();
            }
        } else {
            Toast.makeText(getContext(), "请设置发送验证码监听器", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 取消倒计时
     */
    public void cancelCountDown() {
        if (countDownTimer != null) {
            // Cancelling stops further ticks and onFinish, so the reset here is the only one; when
            // no timer is running the call does nothing.
            countDownTimer.cancel();
            countDownTimer = null;
            resetButton();
        }
    }

    /**
     * 检查是否正在倒计时
     */
    public boolean isCountingDown() {
        return countDownTimer != null;
    }

    /**
     * 设置验证码输入框的提示文本
     *
     * 使用方式：codeInput.setHint("请输入验证码");
     */
    public void setHint(String hint) {
        textInputLayout.setHint(hint);
    }

    /**
     * 获取输入的验证码
     *
     * 使用方式：
     * String code = codeInput.getVerificationCode();
     */
    public String getVerificationCode() {
        // Returns an empty string instead of null, so callers can test isEmpty directly.
        if (editText.getText() != null) {
            return editText.getText().toString();
        } else {
            return "";
        }

    }

    /**
     * 检查验证码是否有效（6位数字）
     *
     * 使用方式：
     * if (codeInput.isValid()) {
     *     // 验证码有效
     * }
     */
    public boolean isValid() {
        String code = getVerificationCode();

        // An empty code is rejected before the pattern check; otherwise the same six-digit rule as
        // validateInput applies, so "12345" is invalid.
        if (code.isEmpty()) {
            return false;
        }

        // 检查是否为6位数字
        String pattern = "^\\d{" + VERIFICATION_CODE_LENGTH + "}$";
        return Pattern.compile(pattern).matcher(code).matches();
    }

    /**
     * 清空输入框
     */
    public void clearVerificationCode() {
        editText.setText("");
    }

    /**
     * 设置验证码文本
     */
    public void setVerificationCode(String code) {
        // The length filter also applies to text set here, so a longer code is cut to six
        // characters.
        editText.setText(code);
    }

    /**
     * 设置发送按钮文本
     */
    public void setSendButtonText(String text) {
        sendButton.setText(text);
    }

    /**
     * 设置发送验证码监听器
     */
    public void setOnSendCodeListener(OnSendCodeListener listener) {
        this.sendCodeListener = listener;
    }

    /**
     * View回收时取消倒计时
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stopping the timer on detach keeps ticks from updating a button that is no longer shown.
        cancelCountDown();
    }
}
