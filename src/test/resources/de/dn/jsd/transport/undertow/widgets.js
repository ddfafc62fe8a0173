document.body.dataset.widgets = 'loaded';
