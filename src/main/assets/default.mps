# maxxeffectwrapper stand-in preset: the render effects' default preset
outputmode 0 Earpiece
outputmode 1 Speaker
outputmode 2 Headphones
outputmode 3 Bluetooth
soundmode 2
soundmode 3
soundmode 4
active 1 2
value 1 2 0 4 40
value 1 2 0 7 50
value 1 2 0 10 60
value 1 2 0 303 -24
value 1 2 2 4 45
value 1 3 0 4 41
value 1 3 0 7 51
value 1 3 0 10 61
value 2 2 0 4 70
value 2 2 0 7 80
value 2 2 0 10 90
value 2 3 0 4 71
value 2 3 0 7 81
value 2 3 0 10 91
