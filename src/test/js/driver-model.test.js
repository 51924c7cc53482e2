const test = require('node:test');
const assert = require('node:assert');
const DriverModel = require('../../main/assets/driver-model.js');

// Three stops 0.002° of latitude (about 222 m) apart, going north in "A" and south in "B" (by group).
const route = {id: 'r1', stops: [
    {id: 's2', name: 'Школа', latitude: 55.002, longitude: 37, coordinates_verified: true, route_positions: {A: 2, B: 2}},
    {id: 's1', name: 'Вокзал', latitude: 55.000, longitude: 37, coordinates_verified: true, route_positions: {A: 1, B: 3}},
    {id: 's3', name: 'Рынок', latitude: 55.004, longitude: 37, coordinates_verified: true, route_positions: {A: 3, B: 1}},
    {id: 'x', name: 'Не проверена', latitude: 55.001, longitude: 37, coordinates_verified: false, route_positions: {A: 4}},
    {id: 'g', name: 'Депо', latitude: 55.006, longitude: 37, coordinates_verified: true, group: 'C', sequence: 1}]};
const info = (direction, latitude) => {
    const model = DriverModel.create({route, preferredDirection: direction});
    if (latitude !== undefined) model.position({latitude, longitude: 37, accuracy: 5, ageMs: 0, onRoute: true});
    return model.stopInfo();
};

test('before any position the lines are those MainActivity starts with', () => {
    assert.deepStrictEqual(info('A'), {primary: 'Остановки', secondary: 'Ожидание положения…'});
});

test('stops follow the preferred direction, unverified ones left out, group and sequence used', () => {
    assert.deepStrictEqual(DriverModel.stops(route, 'B').map(s => s.id), ['s3', 's2', 's1']);
    assert.deepStrictEqual(DriverModel.stops(route, 'C').map(s => s.id), ['g']);
});

test('within 40 m of a stop names it and the one after', () => {
    assert.deepStrictEqual(info('A', 55.0022), {primary: 'Остановка: Школа', secondary: 'Далее: Рынок'});
    assert.deepStrictEqual(info('B', 55.0022), {primary: 'Остановка: Школа', secondary: 'Далее: Вокзал'});
});

test('between stops names the next one, and the terminal', () => {
    assert.deepStrictEqual(info('A', 55.001), {primary: 'Следующая: Школа', secondary: 'Далее: Рынок'});
    assert.deepStrictEqual(info('A', 55.003), {primary: 'Следующая: Рынок', secondary: 'Конечная'});
    assert.deepStrictEqual(info('A', 55.0045), {primary: 'Конечная: Рынок', secondary: ''});
});
