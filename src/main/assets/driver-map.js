// Stand-in for the map service: its renderer (and the apiKey it would take) cannot be had here, so
// this page draws the route's verified shapes, its stops and the position itself in SVG, with no
// outside script. Route traffic of other vehicles is not shown.
(function () {
    var NS = 'http://www.w3.org/2000/svg', M = 111320;
    var model = DriverModel.create(window.DriverInitial || {});
    var svg = document.getElementById('map'), following = false;
    var color = /^#[0-9A-Fa-f]{6}$/.test(model.route.color) ? model.route.color : '#087f73';

    function add(name, attributes, text) {
        var node = document.createElementNS(NS, name);
        for (var key in attributes) node.setAttribute(key, attributes[key]);
        if (text) node.textContent = text;
        return svg.appendChild(node);
    }

    function draw() {
        var w = svg.clientWidth || innerWidth, h = svg.clientHeight || innerHeight;
        svg.setAttribute('viewBox', '0 0 ' + w + ' ' + h);
        while (svg.firstChild) svg.removeChild(svg.firstChild);
        var shapes = model.shapes(), stops = model.stops(), p = model.last(), points = [];
        shapes.forEach(function (s) { s.coordinates.forEach(function (c) { points.push([c[1], c[0]]); }); });
        stops.forEach(function (s) { points.push([s.latitude, s.longitude]); });
        if (p && (!following || !points.length)) points.push([p.latitude, p.longitude]);
        if (!model.route.id) add('text', {x: 12, y: 24}, 'Маршрут не выбран');
        if (!points.length) return;
        var lats = points.map(function (x) { return x[0]; }), lons = points.map(function (x) { return x[1]; });
        var minLat = Math.min.apply(null, lats), maxLat = Math.max.apply(null, lats);
        var minLon = Math.min.apply(null, lons), maxLon = Math.max.apply(null, lons);
        var cos = Math.cos((minLat + maxLat) / 2 * Math.PI / 180);
        // Pixels per metre: the drawing fits the view with a margin for the stop names, showing at
        // least 200 m.
        var scale = Math.min((w - 200) / Math.max((maxLon - minLon) * M * cos, 200),
            (h - 60) / Math.max((maxLat - minLat) * M, 200));
        // Following keeps the position at the centre, otherwise the drawing is centred; both sit 50
        // px left of the middle to leave room for the stop names.
        var cLat = following && p ? p.latitude : (minLat + maxLat) / 2;
        var cLon = following && p ? p.longitude : (minLon + maxLon) / 2;
        function x(lon) { return (w / 2 - 50 + (lon - cLon) * M * cos * scale).toFixed(1); }
        function y(lat) { return (h / 2 - (lat - cLat) * M * scale).toFixed(1); }

        shapes.forEach(function (s) {
            add('polyline', {points: s.coordinates.map(function (c) { return x(c[0]) + ',' + y(c[1]); }).join(' '),
                fill: 'none', stroke: color, 'stroke-width': 5, 'stroke-opacity': 0.8, 'stroke-linejoin': 'round'});
        });
        stops.forEach(function (s) {
            add('circle', {cx: x(s.longitude), cy: y(s.latitude), r: 6, fill: '#fff', stroke: color, 'stroke-width': 3});
            add('text', {x: +x(s.longitude) + 9, y: +y(s.latitude) + 4, fill: '#123047'}, s.name);
        });
        if (!p) return;
        var px = x(p.longitude), py = y(p.latitude);
        // A BLE position is a stop's place or an estimate between stops: drawn as approximate.
        if (p.source === 'ble' || p.source === 'ble_estimate') {
            add('circle', {cx: px, cy: py, r: 16, fill: 'none', stroke: '#e07000', 'stroke-width': 3, 'stroke-dasharray': '4 3'});
            add('text', {x: +px + 18, y: +py - 14, fill: '#e07000'}, '≈ ' + (p.stopName || '') + ' · приблизительно');
            return;
        }
        if (typeof p.accuracy === 'number' && p.accuracy > 0)
            add('circle', {cx: px, cy: py, r: (p.accuracy * scale).toFixed(1), fill: '#1a73e8', 'fill-opacity': 0.15});
        var fill = p.onRoute === false ? '#c62828' : '#1a73e8';
        if (typeof p.bearing === 'number')
            add('path', {d: 'M0,-24 L8,-8 L-8,-8 Z', fill: fill,
                transform: 'translate(' + px + ',' + py + ') rotate(' + p.bearing + ')'});
        add('circle', {cx: px, cy: py, r: 8, fill: fill, stroke: '#fff', 'stroke-width': 3});
    }

    window.DriverMap = {
        position: function (p) { model.position(p); draw(); },
        clearPosition: function () { model.clear(); draw(); },
        follow: function () { following = true; draw(); },
        retry: draw,
        stopInfo: function () { return model.stopInfo(); }
    };
    window.addEventListener('resize', draw);
    draw();
})();
