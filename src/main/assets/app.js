/*
 * Renders the survey schema ({"fields": [{"name", "type": "text"|"choice", "options"}]}) with its
 * labels (name or option -> text), filled from the saved answers or the prefill data, and gives
 * the answers back as a JSON string of name -> value.
 */
var SurveyForm = {
  create: function (form, schema, labels, prefill, saved) {
    var values = (saved && saved.value) || prefill || {};
    var fields = schema.fields || [];
    fields.forEach(function (f) {
      var children = [h('label', {'class': 'question'}, [labels[f.name] || f.name])];
      if (f.type === 'choice') {
        (f.options || []).forEach(function (o) {
          var attrs = {type: 'radio', name: f.name, value: o};
          if (values[f.name] === o) { attrs.checked = 'checked'; }
          children.push(h('label', {}, [h('input', attrs), labels[o] || o]));
        });
      } else {
        var input = h('input', {type: 'text', name: f.name});
        input.value = values[f.name] || '';
        children.push(input);
      }
      form.appendChild(h('div', {'class': 'field'}, children));
    });
    return {
      json: function () {
        var answers = {};
        fields.forEach(function (f) {
          var inputs = form.querySelectorAll('[name="' + f.name + '"]');
          for (var i = 0; i < inputs.length; i++) {
            if (inputs[i].type !== 'radio' || inputs[i].checked) { answers[f.name] = inputs[i].value; }
          }
        });
        return JSON.stringify(answers);
      },
      clear: function () {
        var inputs = form.querySelectorAll('input');
        for (var i = 0; i < inputs.length; i++) {
          if (inputs[i].type === 'radio') { inputs[i].checked = false; } else { inputs[i].value = ''; }
        }
      }
    };
  }
};
