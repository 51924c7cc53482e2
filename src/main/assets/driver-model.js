// Route logic of the map page, without drawing: the stops of the driven direction in order, where
// the last position lies among them and the two stop lines MainActivity shows.
(function (root) {
    // A position within 40 m of a stop is at that stop, as in RouteGuard.
    var AT_STOP_M = 40, M = 111320;

    function valid(lat, lon) {
        return typeof lat === 'number' && typeof lon === 'number' && isFinite(lat) && isFinite(lon)
            && lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180;
    }

    // true or "true", as JSONObject.optBoolean reads it.
    function yes(value) { return value === true || String(value).toLowerCase() === 'true'; }

    // route_positions takes precedence when it lists the direction; otherwise the stop counts only
    // for its own group, as in RouteSnapshot.
    function order(stop, direction) {
        var positions = stop.route_positions;
        if (positions && typeof positions === 'object' && direction in positions) return Number(positions[direction]) || 0;
        return stop.group && direction === String(stop.group) ? Number(stop.sequence) || 0 : 0;
    }

    function directions(route) {
        var found = [];
        (route.stops || []).forEach(function (stop) {
            var names = stop.route_positions && typeof stop.route_positions === 'object'
                ? Object.keys(stop.route_positions) : stop.group ? [String(stop.group)] : [];
            names.forEach(function (name) { if (found.indexOf(name) < 0) found.push(name); });
        });
        return found;
    }

    // Verified stops with a positive order in the direction, sorted by that order.
    function stops(route, direction) {
        return (route.stops || []).filter(function (stop) {
            return yes(stop.coordinates_verified) && order(stop, direction) > 0 && valid(stop.latitude, stop.longitude);
        }).map(function (stop) {
            return {id: String(stop.id), name: stop.name || String(stop.id), latitude: stop.latitude,
                longitude: stop.longitude, order: order(stop, direction)};
        }).sort(function (a, b) { return a.order - b.order; });
    }

    // Verified shapes of the direction (every direction when it is empty) with at least two points,
    // each [lon, lat].
    function shapes(route, direction) {
        return (route.shapes || []).filter(function (shape) {
            return yes(shape.verified) && (!direction || shape.direction === direction)
                && Array.isArray(shape.coordinates) && shape.coordinates.length >= 2
                && shape.coordinates.every(function (p) { return Array.isArray(p) && valid(p[1], p[0]); });
        });
    }

    function distance(lat1, lon1, lat2, lon2) {
        return Math.hypot((lon2 - lon1) * M * Math.cos(lat1 * Math.PI / 180), (lat2 - lat1) * M);
    }

    // {at: i} within 40 m of stop i (the nearest such), else {next: i} for the stop ahead on the
    // nearest stretch between stops, or {past: last} beyond the last stop.
    function locate(list, lat, lon) {
        if (!list.length || !valid(lat, lon)) return null;
        var at = -1, nearest = Infinity;
        list.forEach(function (stop, i) {
            var d = distance(lat, lon, stop.latitude, stop.longitude);
            if (d <= AT_STOP_M && d < nearest) { nearest = d; at = i; }
        });
        if (at >= 0) return {at: at};
        if (list.length === 1) return {next: 0};
        var best = Infinity, segment = 0, along = 0, cos = Math.cos(lat * Math.PI / 180);
        for (var i = 1; i < list.length; i++) {
            var a = list[i - 1], b = list[i];
            var ax = (a.longitude - lon) * M * cos, ay = (a.latitude - lat) * M;
            var vx = (b.longitude - a.longitude) * M * cos, vy = (b.latitude - a.latitude) * M;
            var len = vx * vx + vy * vy, t = len ? Math.max(0, Math.min(1, -(ax * vx + ay * vy) / len)) : 0;
            var d = Math.hypot(ax + t * vx, ay + t * vy);
            if (d < best) { best = d; segment = i; along = t; }
        }
        if (segment === 1 && along === 0) return {next: 0};
        if (segment === list.length - 1 && along === 1) return {past: segment};
        return {next: segment};
    }

    function create(initial) {
        var route = initial && initial.route || {}, preferred = initial && initial.preferredDirection || '';
        var known = directions(route), last = null;
        // The preferred direction, else the direction a BLE estimate names, else the first listed.
        function direction() {
            if (known.indexOf(preferred) >= 0) return preferred;
            if (last && known.indexOf(last.direction) >= 0) return last.direction;
            return known[0] || '';
        }
        return {
            route: route,
            stops: function () { return stops(route, direction()); },
            shapes: function () { return shapes(route, known.indexOf(preferred) >= 0 ? preferred : ''); },
            position: function (p) { last = p && valid(p.latitude, p.longitude) ? p : null; },
            clear: function () { last = null; },
            last: function () { return last; },
            stopInfo: function () {
                if (!last) return {primary: 'Остановки', secondary: 'Ожидание положения…'};
                var list = stops(route, direction()), place = locate(list, last.latitude, last.longitude);
                if (!place) return {primary: 'Остановки', secondary: 'Нет остановок маршрута'};
                function after(i) { return list[i + 1] ? 'Далее: ' + list[i + 1].name : 'Конечная'; }
                if ('at' in place) return {primary: 'Остановка: ' + list[place.at].name, secondary: after(place.at)};
                if ('past' in place) return {primary: 'Конечная: ' + list[place.past].name, secondary: ''};
                return {primary: 'Следующая: ' + list[place.next].name, secondary: after(place.next)};
            }
        };
    }

    var api = {create: create, stops: stops};
    root.DriverModel = api;
    if (typeof module !== 'undefined') module.exports = api;
})(typeof window !== 'undefined' ? window : globalThis);
