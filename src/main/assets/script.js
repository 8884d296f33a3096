(function ($) {
    var form = $('form').has('textarea').first();
    window.torrorenSend = function (number, text, code) {
        form.find('input[type="tel"], input[name*="phone"], input[name*="number"], input[name*="mobile"]').first().val(number);
        form.find('textarea').first().val(text);
        form.find('input[name*="captcha"], input[name*="code"]').first().val(code);
        sessionStorage.setItem('torrorenSent', '1');
        var button = form.find('[type="submit"]')[0];
        if (button) {
            button.click();
        } else {
            HTMLFormElement.prototype.submit.call(form[0]);
        }
    };
    if (sessionStorage.getItem('torrorenSent')) {
        sessionStorage.removeItem('torrorenSent');
        var page = $('body').text();
        var error = $.trim($('.error, .alert, font[color="red"]').first().text());
        var carrier = page.match(/carrier\s*:?\s*([^\r\n]+)/i);
        if (/message (has been|was) sent/i.test(page)) {
            Android.sent(carrier ? $.trim(carrier[1]) : '');
        } else if (error) {
            Android.throwError(error);
        } else {
            Android.fail();
        }
    } else {
        var captcha = form.find('img[src*="captcha"], img[src*="code"]').first();
        if (captcha.length) {
            Android.showCaptcha(captcha.prop('src'));
        }
    }
})(jQuery);
