// Renders a chat message's Markdown with markdown-it, sanitized by DOMPurify, then reports the
// content height to RichMessageView through the title "doit-rich:<version>:<css px>".
(function () {
  var md = window.markdownit({ html: false, linkify: true, breaks: true });
  window.DoitRich = {
    render: function (markdown, version, fontScale) {
      var content = document.getElementById('content');
      document.body.style.fontSize = (16 * (fontScale > 0 ? fontScale : 1)) + 'px';
      content.innerHTML = window.DOMPurify.sanitize(md.render(String(markdown || '')));
      var height = Math.max(1, Math.ceil(content.getBoundingClientRect().height));
      document.title = 'doit-rich:' + version + ':' + height;
    }
  };
})();
