#!/usr/bin/perl
# Stand-in for MaxMind's GeoLite2-City.mmdb, which an admin downloads from MaxMind and which can't be had here:
# writes a GeoLite2-City database (reserved networks kept) for the three documentation address ranges.
# Needs Debian's libmaxmind-db-writer-perl. Usage: perl stubs/geolite2.pl <folder>/plugins/BungeeAuth/GeoLite2-City.mmdb
use strict;
use warnings;
use MaxMind::DB::Writer::Tree;

my %types = (
    continent => 'map', country => 'map', city => 'map', postal => 'map', subdivisions => ['array', 'map'],
    names => 'map', en => 'utf8_string', iso_code => 'utf8_string', code => 'utf8_string',
);
my $tree = MaxMind::DB::Writer::Tree->new(
    ip_version => 4, record_size => 24, database_type => 'GeoLite2-City', languages => ['en'],
    description => { en => 'GeoLite2-City stand-in for the documentation address ranges' },
    map_key_type_callback => sub { $types{ $_[0] } }, remove_reserved_networks => 0,
);

sub place {
    my ($continent, $country, $code, $city, $postal, $state) = @_;
    return {
        continent => { names => { en => $continent } }, country => { iso_code => $code, names => { en => $country } },
        city => { names => { en => $city } }, postal => { code => $postal }, subdivisions => [{ names => { en => $state } }],
    };
}

$tree->insert_network('192.0.2.0/24', place('Europe', 'Germany', 'DE', 'Berlin', '10115', 'Berlin'));
$tree->insert_network('198.51.100.0/24', place('North America', 'United States', 'US', 'Chicago', '60601', 'Illinois'));
$tree->insert_network('203.0.113.0/24', place('Asia', 'Japan', 'JP', 'Tokyo', '100-0001', 'Tokyo'));

open(my $fh, '>:raw', $ARGV[0]) or die "$ARGV[0]: $!";
$tree->write_tree($fh);
close($fh);
